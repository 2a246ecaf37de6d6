/*
 * String constants for building generated test source: fully qualified class names for Hamcrest,
 * JUnit Jupiter and Mockito imports, method and variable names, code fragments, comment markers
 * and section labels. Lombok's @UtilityClass makes the class final and gives it a private
 * constructor, so it is never instantiated and is used only through these static fields.
 */
package ai.ixnevio.core.generator.imports;

import lombok.experimental.UtilityClass;

/**
 * AssertDefaultImports is a final utility class that contains constants for default imports used in assertions.
 * It is not meant to be instantiated, hence the private constructor.
 */
@UtilityClass
public final class AssertDefaultImports {


    public static final String HAMCREST_MATCHERS = "org.hamcrest.Matchers";

    public static final String HAMCREST_INSTANCE_OF = "org.hamcrest.core.IsInstanceOf";

    public static final String MATCHER_ASSERT = "org.hamcrest.MatcherAssert";

    public static final String JUNIT_JUPITER_ASSERTIONS = "org.junit.jupiter.api.Assertions";

    /**
     * A bare method name with no class qualifier, unlike the fully qualified class names above.
     */
    public static final String ASSERT_THROWS = "assertThrows";

    public static final String RESULT_VARIABLE_NAME = "result";

    public static final String TARGET_VARIABLE_NAME = "target";

    public static final String ASSERT_THAT = "assertThat";

    public static final String EQUAL_TO = "equalTo";

    public static final String EQUALS_NEW = " = new ";

    /**
     * A newline followed by nine spaces, one space deeper than the eight-space variant below.
     */
    public static final String NEW_LINE_WITH_INDENTATION = "\n         ";

    public static final String NEW_LINE_WITH_INDENTATION_FOR_IXNEVIO_BLOCK_COMMENT = "\n        ";

    public static final String TODO_WITH_INDENTATION_BLOCK_COMMENT = "\n        //TODO";

    public static final String TODO_COMMENT = "\n//TODO";

    public static final String LINE_COMMENT_PREFIX =  "//";

    public static final String CALLS_REAL_METHODS = "CALLS_REAL_METHODS";

    public static final String MOCKITO_CLASS_NAME = "org.mockito.Mockito";

    public static final String ARGUMENT_MATCHERS = "org.mockito.ArgumentMatchers";

    /**
     * A resource path relative to a classpath root, not a class name to import.
     */
    public static final String MOCKITO_INLINE_FILE = "mockito-extensions/org.mockito.plugins.MockMaker";

    public static final String AUTO_CLOSEABLE_MOCKS_FIELD = "autoCloseableMocks";

    public static final String MOCKITO_STUBBING_ANSWER = "org.mockito.stubbing.Answer";

    /**
     * Opens a lambda argument and leaves it unclosed; the caller appends the call and both closing
     * parentheses.
     */
    public static final String WHEN_METHOD_LAMBDA_PARAM = ".when(() -> ";

    public static final String ACT_STATEMENT = "Act Statement(s)";

    public static final String ASSERT_STATEMENT = "Assert statement(s)";
}
