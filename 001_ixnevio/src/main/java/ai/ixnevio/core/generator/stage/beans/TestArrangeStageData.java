/*
 * Bundles what the arrange stage works with: the generation input, the output being built, the
 * list of generator variables and the renderer that turns statements into text.
 */
package ai.ixnevio.core.generator.stage.beans;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.Renderer;
import ai.ixnevio.core.generator.variables.GeneratorVariable;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Built through the Lombok builder, so any field left unset stays null.
 */
@Data
@Builder
public class TestArrangeStageData {

    private TestGenerationData inputData;
    private TestOutputData outputData;
    private List<GeneratorVariable> generatorVariable;
    private Renderer renderer;


}
