/*
 * String labels for comparison, logical, arithmetic, assignment, bitwise and shift operators,
 * written as CamelCase words with no spaces or separators so they can be joined into a single
 * identifier. Most labels come in pairs, with the negated label usually formed by putting Not in
 * front.
 */
package ai.ixnevio.core.common.constants;

/**
 * Constants related to operators and logical operations.
 * These constants define various operators used in conditions and comparisons.
 */
public class OperatorConstants {

  /**
   * Here the negated label puts Not after Is rather than at the front.
   */
  public static final String IS_NULL = "IsNull";

  public static final String IS_NOT_NULL = "IsNotNull";

  /**
   * The field is named IS_EQUAL but its label is just Equals, and NOT_EQUALS puts Not in front of
   * that.
   */
  public static final String IS_EQUAL = "Equals";

  public static final String NOT_EQUALS = "NotEquals";

  public static final String GREATER_THAN = "GreaterThan";

  public static final String NOT_GREATER_THAN = "NotGreaterThan";

  public static final String LESS_THAN = "LessThan";

  public static final String NOT_LESS_THAN = "NotLessThan";

  /**
   * The two or-equals labels have no negated counterpart.
   */
  public static final String GREATER_THAN_OR_EQUALS_TO = "GreaterThanOrEqualsTo";

  public static final String LESS_THAN_OR_EQUALS_TO = "LessThanOrEqualsTo";

  public static final String OR = "Or";

  public static final String NOT_OR = "NotOr";

  public static final String AND = "And";

  public static final String NOT_AND = "NotAnd";

  public static final String PLUS = "Plus";

  public static final String NOT_PLUS = "NotPlus";

  public static final String MINUS = "Minus";

  public static final String NOT_MINUS = "NotMinus";

  public static final String MULTIPLIED_BY = "MultipliedBy";

  public static final String NOT_MULTIPLIED_BY = "NotMultipliedBy";

  public static final String DIVIDED_BY = "DividedBy";

  public static final String NOT_DIVIDED_BY = "NotDividedBy";

  public static final String MODULUS = "Modulus";

  public static final String NOT_MODULUS = "NotModulus";

  public static final String ASSIGNED = "Assigned";

  public static final String NOT_ASSIGNED = "NotAssigned";

  public static final String BITWISE_AND = "BitwiseAnd";

  public static final String NOT_BITWISE_AND = "NotBitwiseAnd";

  public static final String BITWISE_OR = "BitwiseOr";

  public static final String NOT_BITWISE_OR = "NotBitwiseOr";

  public static final String BITWISE_XOR = "BitwiseXor";

  public static final String NOT_BITWISE_XOR = "NotBitwiseXor";

  public static final String LEFT_SHIFT_BY = "LeftShiftBy";

  public static final String NOT_LEFT_SHIFT_BY = "NotLeftShiftBy";

  public static final String SIGNED_RIGHT_SHIFT_BY = "SignedRightShiftBy";

  /**
   * For right shifts the negation goes after Signed or Unsigned, giving SignedNotRightShiftBy
   * rather than NotSignedRightShiftBy.
   */
  public static final String SIGNED_NOT_RIGHT_SHIFT_BY = "SignedNotRightShiftBy";

  public static final String UNSIGNED_RIGHT_SHIFT_BY = "UnsignedRightShiftBy";

  public static final String UNSIGNED_NOT_RIGHT_SHIFT_BY = "UnsignedNotRightShiftBy";

  /**
   * The private constructor keeps this holder of constants from being instantiated.
   */
  private OperatorConstants() {

  }
}
