/*
 * Lombok-built holder that groups one parsed method and its paths with the method's input
 * parameters and the list of per-path input parameter sets.
 */
package ai.ixnevio.core.generator.beans;

import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.parser.model.MethodWithPaths;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class MethodLevelGenerationData {
    private MethodWithPaths method;
    private MethodInputParameters methodInputParameters;
    private List<PathInputParameters> inputs;
}
