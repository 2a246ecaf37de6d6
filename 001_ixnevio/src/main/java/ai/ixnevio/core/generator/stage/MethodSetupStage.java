/*
 * Creates the before-each and after-each methods, then sets up each test method in the order held
 * by the output data, and renders the after-all part last.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;

import java.util.Map;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class MethodSetupStage implements TestStageProcessor {
	@Override
	public void execute(final TestGenerationData inputData, final TestOutputData outputData, final AbstractTestRenderer abstractTestRenderer) {
		abstractTestRenderer.createBeforeEachMethod(outputData);

		abstractTestRenderer.createAfterEachMethod(outputData);

		// The order map drives method order. Each entry's value is compared with every path name,
		// so a path is set up once per matching entry and a path with no entry is never set up.
		for (final Map.Entry<Integer, String> entry : outputData.getOrderOfPaths().entrySet()) {

			for (final MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {


				for (final PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
					if (data.getPathName().equals(entry.getValue())) {
						abstractTestRenderer.setupAllMethods(data);

					}
				}
			}
		}
		// Runs after all test methods are set up. For the Spring renderer, this means the nested
		// configuration class is added after them.
		abstractTestRenderer.renderAfterAllMethod(inputData);
	}
}
