/*
 * Turns an operator symbol plus the boolean it evaluated to into a descriptive word; for example,
 * ">" with false gives "NotGreaterThan". Each operator has two constants, one per outcome, so
 * every (operator, evaluatedAs) pair is unique and getOperatorValue finds it with a linear scan
 * over values(). The results are plain strings that callers can join into readable names.
 */
package ai.ixnevio.core.enums;

import java.util.Arrays;
import java.util.Optional;

public enum ExpressionOperatorResult {

    /**
     * Null checks use the pseudo-operators "EqualsNull" and "NotEqualsNull" instead of symbols, so
     * "NotEqualsNull" evaluated as false reads as "IsNull".
     */
    NULL_EQUALS_TRUE("EqualsNull", true, "IsNull"),
    NULL_EQUALS_FALSE("EqualsNull", false, "IsNotNull"),

    NULL_NOT_EQUALS_TRUE("NotEqualsNull", true, "IsNotNull"),
    NULL_NOT_EQUALS_FALSE("NotEqualsNull", false, "IsNull"),

    EQUALS_TRUE("==", true, "Equals"),
    EQUALS_FALSE("==", false, "NotEquals"),

    /**
     * Where an opposite relation exists, a false outcome names it: "!=" false gives "Equals", ">="
     * false gives "LessThan", and "<=" false gives "GreaterThan".
     */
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

    /**
     * Bitwise and logical forms share words: "|" and "||" both give "Or" or "NotOr", and "&" and
     * "&&" both give "And" or "NotAnd".
     */
    BITWISE_OR_TRUE("|", true, "Or"),
    BITWISE_OR_FALSE("|", false, "NotOr"),

    OR_TRUE("||", true, "Or"),
    OR_FALSE("||", false, "NotOr"),

    BITWISE_AND_TRUE("&", true, "And"),
    BITWISE_AND_FALSE("&", false, "NotAnd"),

    AND_TRUE("&&", true, "And"),
    AND_FALSE("&&", false, "NotAnd"),

    PLUS_TRUE("+", true, "Plus"),
    PLUS_FALSE("+", false, "NotPlus"),

    MINUS_TRUE("-", true, "Minus"),
    MINUS_FALSE("-", false, "NotMinus"),

    MULTIPLY_TRUE("*", true, "MultipliedBy"),
    MULTIPLY_FALSE("*", false, "NotMultipliedBy"),

    DIVIDE_TRUE("/", true, "DividedBy"),
    DIVIDE_FALSE("/", false, "NotDividedBy"),

    /**
     * "!" yields an empty description for either outcome, which is the same string returned when
     * no constant matches.
     */
    NOT_TRUE("!", true, ""),
    NOT_FALSE("!", false, ""),

    MODULUS_TRUE("%", true, "Modulus"),
    MODULUS_FALSE("%", false, "NotModulus"),

    /**
     * Compound assignments reuse the arithmetic words, so "+=" with true gives "Plus", just as "+"
     * does.
     */
    ASSIGN_TRUE("=", true, "Assigned"),
    ASSIGN_FALSE("=", false, "NotAssigned"),

    PLUS_ASSIGN_TRUE("+=", true, "Plus"),
    PLUS_ASSIGN_FALSE("+=", false, "NotPlus"),

    MINUS_ASSIGN_TRUE("-=", true, "Minus"),
    MINUS_ASSIGN_FALSE("-=", false, "NotMinus"),

    MULTIPLY_ASSIGN_TRUE("*=", true, "MultipliedBy"),
    MULTIPLY_ASSIGN_FALSE("*=", false, "NotMultipliedBy"),

    DIVIDE_ASSIGN_TRUE("/=", true, "DividedBy"),
    DIVIDE_ASSIGN_FALSE("/=", false, "NotDividedBy"),

    BINARY_AND_ASSIGN_TRUE("&=", true, "BitwiseAnd"),
    BINARY_AND_ASSIGN_FALSE("&=", false, "NotBitwiseAnd"),

    BINARY_OR_ASSIGN_TRUE("|=", true, "BitwiseOr"),
    BINARY_OR_ASSIGN_FALSE("|=", false, "NotBitwiseOr"),

    XOR_ASSIGN_TRUE("^=", true, "BitwiseXor"),
    XOR_ASSIGN_FALSE("^=", false, "NotBitwiseXor"),

    REMAINDER_ASSIGN_TRUE("%=", true, "Modulus"),
    REMAINDER_ASSIGN_FALSE("%=", false, "NotModulus"),

    LEFT_SHIFT_ASSIGN_TRUE("<<=", true, "LeftShiftBy"),
    LEFT_SHIFT_ASSIGN_FALSE("<<=", false, "NotLeftShiftBy"),

    SIGNED_RIGHT_SHIFT_ASSIGN_TRUE(">>=", true, "SignedRightShiftBy"),
    SIGNED_RIGHT_SHIFT_ASSIGN_FALSE(">>=", false, "SignedNotRightShiftBy"),

    UNSIGNED_RIGHT_SHIFT_ASSIGN_TRUE(">>>=", true, "UnsignedRightShiftBy"),
    UNSIGNED_RIGHT_SHIFT_ASSIGN_FALSE(">>>=", false, "UnsignedNotRightShiftBy");


    ExpressionOperatorResult(String operator, boolean evaluatedAs, String description) {
        this.operator = operator;
        this.evaluatedAs = evaluatedAs;
        this.description = description;
    }

    public final String operator;
    public final String description;
    public final boolean evaluatedAs;


    /**
     * A null or unknown symbol matches nothing, because each constant compares its own operator to
     * the argument. In that case the method returns "" rather than null.
     */
    public static String getOperatorValue(String operatorToResolve, boolean evaluatedAs) {
        Optional<ExpressionOperatorResult> optionalOperator = Arrays.stream(ExpressionOperatorResult.values())
                .filter(v -> v.operator.equals(operatorToResolve) && v.evaluatedAs == evaluatedAs).findFirst();
        return optionalOperator.map(operators -> operators.description).orElse("");
    }
}
