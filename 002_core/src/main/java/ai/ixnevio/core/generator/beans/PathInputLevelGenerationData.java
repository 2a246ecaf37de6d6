/*
 * Lombok-built, per-path input to test generation, combining path identity, parsed path, input
 * parameters and mocking choice.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.parser.model.Path;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PathInputLevelGenerationData {
    private final String pathId;
    private final String pathName;
    private final String pathIdentifier;
    private final PathInputParameters input;
    private final boolean willMockInternalMethods;
    private final Path path;
    private final String methodReturnType;
    private boolean commented;
}
