/*
 * Regex, delimiter sets and word fragments for building names from expressions, plus a length cap
 * for generated test names.
 */
package ai.ixnevio.core.common.constants;

public class PathNameGenerationConstants {

  /**
   * Matches one character that is not an ASCII letter or digit; used with replaceAll and the
   * underscore replacement, a.b-c becomes a_b_c.
   */
  public static final String SPECIAL_CHARACTERS_REGEX = "[^a-zA-Z0-9]";
  /**
   * EXPRESSION_DELIMITERS lists single characters: space, both parentheses, dot, double quote,
   * pipe and newline.
   */
  public static final String SPECIAL_CHARACTERS_REPLACEMENT = "_";  public static final String EXPRESSION_DELIMITERS = " ().\"|\n";
  public static final String TOKEN_DELIMITERS = "<>";
  public static final String EXCEPTION_BRANCH_IDENTIFIER = "catch-exception";
  public static final String STATEMENT_TRUE = "True";
  public static final String STATEMENT_FALSE = "False";
  public static final String STATEMENT_WHEN = "When";
  public static final String STATEMENT_NOT = "Not";
  public static final String STATEMENT_IS = "Is";
  public static final String STATEMENT_NULL = "null";
  public static final String STATEMENT_THROWS = "Throws";
  public static final String STATEMENT_AND = "And";
  public static final String STATEMENT_TEST = "Test";
  public static final String EXPRESSION_NOT = "!";
  public static final String STATEMENT_CATCH = "Catch";
  public static final String STATEMENT_OR = "Or";
  public static final String EXPRESSION_ARRAY = "[]";
  public static final String STATEMENT_ARRAY = "Array";
  private PathNameGenerationConstants() {
  }
  public static final Integer TEST_NAME_MAX_LENGTH = 120;
}
