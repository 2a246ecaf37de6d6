/*
 * Builder-made data for one path of a method: name, identifier, inputs and return type, fixed once
 * built.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Builder
@EqualsAndHashCode
@ToString
public class PathInputLevelGenerationData {
	private final String pathName;
	private final String pathIdentifier;
	private final PathInputParameters input;
	private final boolean willMockInternalMethods;
	private final String methodReturnType;
	/**
	 * The only mutable field; it feeds equals and hashCode, so changing it alters hash-based
	 * lookups.
	 */
	@Setter private boolean commented;
}
