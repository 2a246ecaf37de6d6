/*
 * Holds string keys shared by metrics code; the private constructor throws, so the class is used
 * only through its constants.
 */
package ai.ixnevio.core.metrics;

public final class MetricNames {

    public static final String Z3_EXPRESSION_MISSING = "z3_expression_missing";
    public static final String TARGET_METHOD = "target_method";
    public static final String METHOD_SIGNATURE = "method_signature";
    public static final String TODO_COMMENT_ADDED = "todo_comment_added";
    public static final String TODO_COMMENT_NAME = "todo_comment_name";

    private MetricNames() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
