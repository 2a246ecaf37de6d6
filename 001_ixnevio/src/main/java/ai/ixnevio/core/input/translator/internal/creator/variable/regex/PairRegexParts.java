/*
 * Lombok-generated value holder for a pair method name plus an extracted key type and value type,
 * each with its own UUID string.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable.regex;

import ai.ixnevio.core.input.translator.internal.ExtractedType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PairRegexParts {
	private String pairMethod;
	private ExtractedType keyType;
	private String keyUuid;
	private ExtractedType valueType;
	private String valueUuid;
}
