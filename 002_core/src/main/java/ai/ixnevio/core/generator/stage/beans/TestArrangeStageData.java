/*
 * Mutable bundle of test input data, output data, generator variables and renderer, built through
 * the Lombok builder and changeable with setters. Equality and toString cover all four fields, so
 * the variable list's contents count too.
 */
package ai.ixnevio.core.generator.stage.beans;

import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.Renderer;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Builder
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class TestArrangeStageData {
	private TestGenerationData inputData;
	private TestOutputData outputData;
	private List<GeneratorVariable> generatorVariable;
	private Renderer renderer;
}
