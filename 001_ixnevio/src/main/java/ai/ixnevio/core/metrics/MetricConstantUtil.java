/*
 * Shared names for a metric and its labels, so code that records and reads the metrics uses the
 * same strings.
 */
package ai.ixnevio.core.metrics;

import lombok.experimental.UtilityClass;

@UtilityClass
public class MetricConstantUtil {
    public static final String Z3_EXPRESSION_MISSING_METRIC = "z3_expression_missing";
    public static final String TARGET_METHOD_LABEL = "target_method";
    public static final String METHOD_SIGNATURE_LABEL = "method_signature";
    public static final String TODO_REASON_METRIC = "todo_comment_added";
    public static final String TODO_REASON_NAME = "todo_comment_name";
}
