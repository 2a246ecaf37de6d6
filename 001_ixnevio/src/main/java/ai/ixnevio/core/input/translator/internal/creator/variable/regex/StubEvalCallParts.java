package ai.ixnevio.core.input.translator.internal.creator.variable.regex;

import ai.ixnevio.core.input.translator.internal.ExtractedType;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Holds the parts of an "EVAL ClassOrUuid.method(params):ReturnType" stub: the short class name or
 * the uuid of the value the method is called on, the method name, the parameter text and the
 * return type, in constructor order.
 */
@Data
@AllArgsConstructor
public class StubEvalCallParts {
	private String classNameOrUuid;
	private String methodName;
	private String parameters;
	private ExtractedType returnType;
}
