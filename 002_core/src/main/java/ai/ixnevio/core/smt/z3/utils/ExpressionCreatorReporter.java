/*
 * Logs and counts gaps in expression creation. reportMissingExpression turns a method that has no
 * expression creator into a signature string, passes it to addTodoComment, then writes its own
 * warning and metric, so one missing method yields two log lines and two counter increments.
 * addTodoComment can also be called directly with any failure reason and its arguments.
 */
package ai.ixnevio.core.smt.z3.utils;

import ai.ixnevio.common.telemetry.metric.Metric;
import ai.ixnevio.common.telemetry.service.TelemetryMetricClient;
import ai.ixnevio.core.LogIdentifier;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExpressionCreatorReporter {
    /**
     * Looked up by a fixed name rather than by class, so its output can be routed on its own in
     * logging configuration.
     */
    private static final Logger logger = LoggerFactory.getLogger("z3-expression-log");

    private ExpressionCreatorReporter() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static void reportMissingExpression(String classname, String methodName, List<Parameter2> methodParams,
                                               Value retValue, String filterType) {
        // A parameter's type comes from the value on its parser stack when one is present, falling
        // back to the declared type and generic type when that value is null.
        List<String> paramsType = methodParams.stream().map(param -> {
            Value value = param.getParserStackValue().getValue();
            if (value == null) {
                return ClassUtil.fullTypeWithGenericsToString(param.getType(), param.getGenericType());
            } else {
                return ClassUtil.fullTypeWithGenericsToString(value.getValueType(), value.getGenericValueType());
            }
        }).toList();

        // retValue must be non-null because its type and generic type form the return part; the
        // name part is classname and methodName joined by a dot.
        String methodSignature = SignatureUtil.buildMethodSignature(classname + "." + methodName,
                paramsType, ImmutablePair.of(retValue.getValueType(), retValue.getGenericValueType()));

        addTodoComment(ExpressionCreatorFailureReasons.METHOD_WITHOUT_EXPRESSION_SUPPORT, methodSignature);

        logger.warn("{} : no expression creator for {} ",
                LogIdentifier.Z3_EXPRESSION_MISSING,
                methodSignature
        );

        TelemetryMetricClient.increment(
                Metric.builder()
                        .name("z3_expression_missing")
                        .label("method_signature", methodSignature)
                        .label("target_method", filterType)
                        .build()
        );
    }

    public static void addTodoComment(ExpressionCreatorFailureReasons comment, Object... parametersToFill) {
        // The prefix becomes part of the SLF4J format string, so the reason's {} markers are
        // filled from parametersToFill in order.
        String log = "TODO comment reason: " + comment.getComment();

        TelemetryMetricClient.increment(
                Metric.builder()
                        .name("todo_comment_added")
                        .label("todo_comment_name", comment.name())
                        .build()
        );
        logger.info(log, parametersToFill);
    }
}
