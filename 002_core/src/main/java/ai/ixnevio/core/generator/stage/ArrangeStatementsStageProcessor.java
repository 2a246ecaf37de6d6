/*
 * For every path in the generation data, looks up the path's output data, renders its arrange
 * statements, then renders every statement that is not a NamedAssertStatement as the act part. The
 * assert statements left out here are the ones CollectInitStatementsStageProcessor renders, so the
 * two stages split each path's statements between them.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.statements.NamedAssertStatement;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.statements.TryCatchStatement;
import ai.ixnevio.core.generator.util.StatementCommentHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Renders the arrange statements and the non-assert statements of each test path
 */
public class ArrangeStatementsStageProcessor implements TestStageProcessor {

    @Override
    public void execute(TestGenerationData testGenerationData, TestOutputData testOutputData, AbstractRenderer renderer) {
        for (PathInputLevelGenerationData pathInputLevelGenerationData :
                testGenerationData.getPathGenerationDataList()) {
            PathOutputData pathOutputData =
                    testOutputData.getPathOutputData(pathInputLevelGenerationData);
            List<Statement2> methodStatements = new ArrayList<>();

            // Arrange statements come from their own list on the path output, not from the
            // filtered statement list built below.
            renderer.renderArrangeStatements(pathInputLevelGenerationData, pathOutputData.getArrangeStatements());

            for (Statement2 methodStatement : pathOutputData.getStatements()) {
                // The remaining statements keep the order they have in getStatements.
                if (!(methodStatement instanceof NamedAssertStatement)) {
                    methodStatements.add(methodStatement);
                }
            }

            // add the act comment unless the first statement already carries it
            if (!methodStatements.isEmpty()
                    && (methodStatements.get(0) instanceof TryCatchStatement
                    || !Objects.nonNull(methodStatements.get(0).getComment())
                    || !methodStatements.get(0).getComment().contains("Act Statement(s)"))) {
                // A leading TryCatchStatement always gets the act comment, even if its own comment
                // already holds the marker; an empty list gets none but is still passed to
                // renderActStatements.
                StatementCommentHelper.addActStatementComment(methodStatements);
            }
            renderer.renderActStatements(pathInputLevelGenerationData, methodStatements);
        }
    }
}
