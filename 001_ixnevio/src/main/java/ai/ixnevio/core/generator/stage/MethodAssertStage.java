/*
 * Renders the assert part of every test path. For each path it selects only the
 * TestAssertStatement instances from the path's statements, keeping their original order, and
 * passes them to the renderer. It walks the same method and path nesting as the act stage, so the
 * two stages split each path's statements into disjoint sets.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class MethodAssertStage implements TestStageProcessor {
	@Override
	public void execute(final TestGenerationData inputData, final TestOutputData outputData, final AbstractTestRenderer abstractTestRenderer) {

		for (final MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {

			for (final PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {

				final PathOutputData pathOutputData = outputData.getPathOutputData(data);

				final List<TestStatement> assertStatements = new ArrayList<>();

				for (final TestStatement pathLevelStatement : pathOutputData.getPathLevelStatements()) {
					if (pathLevelStatement instanceof TestAssertStatement) {
						assertStatements.add(pathLevelStatement);
					}
				}

				// The renderer is called once per path even when the list is empty, leaving it to
				// decide what an empty assert section produces.
				abstractTestRenderer.renderAllAssertStatementsForPath(data, assertStatements);

			}
		}
	}
}
