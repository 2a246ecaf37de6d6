package ai.ixnevio.core.smt.z3.utils;

import ai.ixnevio.common.telemetry.metric.Metric;
import ai.ixnevio.common.telemetry.service.TelemetryMetricClient;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityClass
public final class Z3ContextManagerUtil {

	/**
	 * The logger is looked up by the fixed name "z3-expression-log" rather than by class, so its
	 * output can be routed separately.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("z3-expression-log");

	public static void sendTelemetryMetric(String targetMethod, String methodSignature) {
		TelemetryMetricClient.increment(Metric.builder()
				.name("z3_expression_missing")
				.label("method_signature", methodSignature)
				.label("target_method", targetMethod)
				.build());
	}

	/**
	 * The signature is built from "classType.methodName", the argument type strings and the
	 * expected return type with its generics.
	 */
	public static String createMethodSignature(String classType, String methodName, List<MethodParameter> parameters,
			Value valueExpectedToBeReturned) {
		var argumentTypes = parameters.stream()
				.map(p -> {
					var realValue = p.getParserStackValue().getRealValue();
					// When a parameter's stack value has a runtime real value, that value's type
					// and generics are used; otherwise the declared parameter type is used. A
					// parameter declared as Object but holding a String therefore appears as
					// String.
					return realValue == null
							? ClassUtil.fullTypeWithGenericsToString(p.getType(), p.getGenericType())
							: ClassUtil.fullTypeWithGenericsToString(realValue.getValueType(), realValue.getGenericValueType());
				}).toList();
		return SignatureUtil.buildMethodSignature(classType + "." + methodName, argumentTypes,
				valueExpectedToBeReturned.getValueType(), valueExpectedToBeReturned.getGenericValueType());
	}

	public static void logTodoReason(ExpressionCreatorFailureReasons reason, Object... args) {
		String todoReason = "TODO comment reason: " + reason.getInternalMessage();
		TelemetryMetricClient.increment(Metric.builder()
				.name("todo_comment_added")
				.label("todo_comment_name", reason.name())
				.build());
		LOGGER.info(todoReason, args);
	}

	/**
	 * A null template returns null. For example, the template "{}::{}" with args ["A"] counts 2
	 * placeholders, pads the arguments to ["A", "undefined"] and returns "A::undefined". Arguments
	 * beyond the placeholder count are ignored.
	 */
	public static String formatMessageForUser(String msgForUserFormat, Object[] args) {
		if (msgForUserFormat == null) {
			return null;
		}
		int numberOfArgs = StringUtils.countMatches(msgForUserFormat, "{}");
		List<Object> finalArgs = new ArrayList<>(Arrays.stream(args).toList());
		for (int i = args.length; i < numberOfArgs; i++) {
			finalArgs.add("undefined");
		}
		for (int i = 0; i < numberOfArgs; i++) {
			// Each pass replaces the leftmost remaining "{}", so arguments are consumed in order.
			msgForUserFormat = StringUtils.replaceOnce(msgForUserFormat, "{}", finalArgs.get(i).toString());
		}
		return msgForUserFormat;
	}

}
