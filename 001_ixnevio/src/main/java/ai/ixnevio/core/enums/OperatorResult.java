/*
 * Converts a comparison symbol and its boolean outcome into a descriptive word. The set is smaller
 * than ExpressionOperatorResult and covers only null checks and the six comparisons. Lookup scans
 * values() for the first constant whose operator and outcome both match.
 */
package ai.ixnevio.core.enums;

import java.util.Arrays;
import java.util.Optional;

public enum OperatorResult {

    /**
     * Null checks use the literal string "null" as their operator key.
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
    GREATER_THAN_OR_EQUALS_TO_FALSE(">=", false, "LessThan"),
    LESS_THAN_OR_EQUALS_TO_TRUE("<=", true, "LessThanOrEqualsTo"),
    LESS_THAN_OR_EQUALS_TO_FALSE("<=", false, "GreaterThan"),
    ;

    OperatorResult(String operator, boolean evaluatedAs, String description) {
        this.operator = operator;
        this.evaluatedAs = evaluatedAs;
        this.description = description;
    }

    public final String operator;
    public final String description;
    public final boolean evaluatedAs;


    public static String getOperatorValue(String operatorToResolve, boolean evaluatedAs) {
        Optional<OperatorResult> optionalOperator = Arrays.stream(OperatorResult.values()).filter(v -> v.operator.equals(operatorToResolve) && v.evaluatedAs == evaluatedAs).findFirst();
        // Unlike ExpressionOperatorResult, an unmatched pair such as "+" with true returns null,
        // so callers must check for it.
        return optionalOperator.map(operators -> operators.description).orElse(null);
    }
}
