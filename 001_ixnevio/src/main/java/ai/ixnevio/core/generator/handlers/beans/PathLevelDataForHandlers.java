/*
 * Lombok bean that groups the per-path data the generation handlers share: the path's output data,
 * the method's inputs and parameter metadata, an overload flag and a result exception input.
 */
package ai.ixnevio.core.generator.handlers.beans;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@Data
public class PathLevelDataForHandlers {

    private PathOutputData pathOutputData;
    private List<InputParameter> methodInputs;
    private List<MethodParameterMetadata> methodParameters;
    private boolean methodHasOverloadedMethod;
    private InputParameter resultException;

}
