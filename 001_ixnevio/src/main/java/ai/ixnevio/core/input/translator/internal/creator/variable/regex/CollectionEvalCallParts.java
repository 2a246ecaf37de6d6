package ai.ixnevio.core.input.translator.internal.creator.variable.regex;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Holds the class name, factory method name and parameter text of an "EVAL Type.factory(params)"
 * collection value, in constructor order.
 */
@Data
@AllArgsConstructor
public class CollectionEvalCallParts {
	private String className;
	private String methodName;
	private String parameters;
}
