/*
 * Renders the act part of every test path. For each path of each method, the variable-creation
 * statements are rendered first. Then the path-level statements that are not assertions are
 * collected and passed to the renderer as act statements. Assertions are left for the assert
 * stage, which takes the complementary subset of the same per-path list.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.TryCatchBlockTestStatement;
import ai.ixnevio.core.generator.util.StatementUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public class MethodActStage implements TestStageProcessor {
	@Override
	public void execute(final TestGenerationData inputData, final TestOutputData outputData, final AbstractTestRenderer abstractTestRenderer) {
		inputData.getClassLevelGenerationData().getMethodLevelGenerationData().forEach(methodLevelGenerationData ->
				methodLevelGenerationData.getPathInputLevelGenerationData().forEach(data -> processPath(outputData, abstractTestRenderer, data)));
	}

	private void processPath(final TestOutputData outputData,
	                         final AbstractTestRenderer abstractTestRenderer,
	                         final PathInputLevelGenerationData data) {
		// The per-path output is looked up from the shared output data, so this stage reads the
		// statement lists that earlier work stored for this path.
		final PathOutputData pathOutputData = outputData.getPathOutputData(data);

		final List<TestStatement> actStatements = new ArrayList<>();

		// Variable creation is rendered before the act statements are collected and rendered.
		abstractTestRenderer.renderAllVariableCreationStatementsForPath(data, pathOutputData.getVariableStatements());

		for (final TestStatement pathLevelStatement : pathOutputData.getPathLevelStatements()) {
			if (!(pathLevelStatement instanceof TestAssertStatement)) {
				actStatements.add(pathLevelStatement);
			}
		}

		// An arrange comment is added when the first act statement is a try/catch block or has no
		// "Act Statement(s)" comment. For example, a first statement with a null comment gets one,
		// while a non-try statement already commented "Act Statement(s)" does not. An empty list
		// is skipped.
		if (!actStatements.isEmpty() && (actStatements.get(0) instanceof TryCatchBlockTestStatement || !(Objects.nonNull(actStatements.get(0).getComment()) && actStatements.get(0).getComment().contains("Act Statement(s)")))) {
			StatementUtil.addArrangeComment(actStatements);
		}

		abstractTestRenderer.renderAllActStatementsForPath(data, actStatements);
	}
}
