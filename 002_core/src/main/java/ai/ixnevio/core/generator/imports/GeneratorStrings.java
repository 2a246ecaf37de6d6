/*
 * Holds string constants that generators splice into rendered test source: Hamcrest and Mockito
 * class names, generated variable and method names, and newline, indent and comment fragments. The
 * constructor throws, so only the static fields are used.
 */
package ai.ixnevio.core.generator.imports;

public final class GeneratorStrings {
  private GeneratorStrings() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  // Import statement constants
  public static final String HAMCREST_MATCHERS = "org.hamcrest.Matchers";
  public static final String HAMCREST_MATCHER_ASSERT = "org.hamcrest.MatcherAssert";

  // Variable naming constants
  public static final String RESULT_VARIABLE = "result";
  public static final String TARGET_VARIABLE = "target";

  // Method name constants
  public static final String ASSERT_THAT = "assertThat";
  public static final String EQUAL_TO = "equalTo";

  // Statement formatting constants
  public static final String ASSIGNMENT_NEW = " = new ";
  /**
   * Has one more space after the newline than NEWLINE_INDENT, so text that follows it lands one
   * column deeper.
   */
  public static final String INDENT_STATEMENT = "\n         ";
  public static final String NEWLINE_INDENT = "\n        ";
  public static final String TODO_NEWLINE_INDENT = "\n        //TODO";
  public static final String TODO_NEWLINE = "\n//TODO";
  public static final String COMMENT_PREFIX = "//";

  // Mockito constants
  public static final String MOCK_CALLS_REAL_METHODS = "CALLS_REAL_METHODS";
  public static final String MOCKITO_CLASS = "org.mockito.Mockito";
  public static final String MOCK_MAKER_CLASS = "org.mockito.plugins.MockMaker";
  public static final String AUTO_CLOSEABLE_MOCKS = "autoCloseableMocks";
  public static final String ANSWER_CLASS = "org.mockito.stubbing.Answer";
  /**
   * Leaves the when call's parenthesis open after the arrow, so the caller must append the lambda
   * body and one closing parenthesis.
   */
  public static final String WHEN_LAMBDA_PREFIX = ".when(() -> ";

  public static final String ACT_STATEMENTS_LABEL = "Act Statement(s)";
  public static final String ASSERT_STATEMENTS_LABEL = "Assert statement(s)";

}
