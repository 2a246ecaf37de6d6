/*
 * Lombok-generated value holder for a value type, its generic type and a value UUID string.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable.regex;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OptionalRegexParts {
	private String valueType;
	private String genericValueType;
	private String valueUuid;
}
