/*
 * Maps a comparison token and its asserted truth value to a description word, for null checks and
 * the six comparison operators.
 */
package ai.ixnevio.core.enums;

import java.util.Arrays;

public enum OperatorResult {
    /**
     * The null check uses the word "null" as its token.
     */
    NULL_TRUE("null", true, "IsNull"),
    NULL_FALSE("null", false, "IsNotNull"),
    EQUALS_TRUE("==", true, "Equals"),
    EQUALS_FALSE("==", false, "NotEquals"),
    NOT_EQUALS_TRUE("!=", true, "NotEquals"),
    NOT_EQUALS_FALSE("!=", false, "Equals"),
    GREATER_THAN_TRUE(">", true, "GreaterThan"),
    GREATER_THAN_FALSE(">", false, "NotGreaterThan"),
    LESS_THAN_TRUE("<", true, "LessThan"),
    LESS_THAN_FALSE("<", false, "NotLessThan"),
    GREATER_THAN_OR_EQUALS_TO_TRUE(">=", true, "GreaterThanOrEqualsTo"),
    /**
     * A false "<=" gives "GreaterThan" and a false ">=" gives "LessThan", the opposite comparison.
     */
    GREATER_THAN_OR_EQUALS_TO_FALSE(">=", false, "LessThan"),
    LESS_THAN_OR_EQUALS_TO_TRUE("<=", true, "LessThanOrEqualsTo"),
    LESS_THAN_OR_EQUALS_TO_FALSE("<=", false, "GreaterThan");

    public final String operator;
    public final String description;
    public final boolean evaluatedAs;

    OperatorResult(String operator, boolean evaluatedAs, String description) {
        this.operator = operator;
        this.evaluatedAs = evaluatedAs;
        this.description = description;
    }

    /**
     * Example: ("==", false) returns "NotEquals". When no constant matches, this returns null,
     * whereas ExpressionOperatorResult returns "".
     */
    public static String getOperatorValue(String operator, boolean assertBooleanVal) {
        return Arrays.stream(OperatorResult.values())
                .filter(e -> e.operator.equals(operator) && e.evaluatedAs == assertBooleanVal)
                .findFirst()
                .map(a -> a.description).orElse(null);
    }
}
