/*
 * Lombok-generated value holder pairing a class name with its generic type.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable.regex;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ArrayRegexParts {
	private String className;
	private String genericType;
}
