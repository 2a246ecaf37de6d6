package ai.ixnevio.core.input.translator.internal.creator.variable.regex;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Holds the class name, generic type and parameter text of a "NEW Type<Generic>(params)" value, in
 * constructor order.
 */
@Data
@AllArgsConstructor
public class NewRegexParts {
	private String className;
	private String genericType;
	private String parameters;
}
