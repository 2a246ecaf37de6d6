/*
 * Walks every path in the generation data and passes only its NamedAssertStatement instances, in
 * their original order, to renderAssertStatements. Every other statement is left for the arrange
 * and act stage.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.NamedAssertStatement;
import ai.ixnevio.core.generator.statements.Statement2;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the assert statements of each test path and renders them
 */
public class CollectInitStatementsStageProcessor implements TestStageProcessor {

    @Override
    public void execute(TestGenerationData testGenerationData, TestOutputData testOutputData, AbstractRenderer renderer) {

        for (PathInputLevelGenerationData pathInputLevelGenerationData :
                testGenerationData.getPathGenerationDataList()) {
            PathOutputData pathOutputData =
                    testOutputData.getPathOutputData(pathInputLevelGenerationData);
            List<Statement2> initAndAssertStatements = new ArrayList<>();

            // Only NamedAssertStatement instances pass this check; no other statement type is
            // collected.
            for (Statement2 methodStatement : pathOutputData.getStatements()) {
                if (methodStatement instanceof NamedAssertStatement) {
                    initAndAssertStatements.add(methodStatement);
                }
            }
            // Called for each path even when no assert statement was found, with an empty list.
            renderer.renderAssertStatements(pathInputLevelGenerationData, initAndAssertStatements);
        }
    }
}
