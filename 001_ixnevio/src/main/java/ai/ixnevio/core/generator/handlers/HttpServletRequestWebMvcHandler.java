/*
 * Removes HttpServletRequest mocking from every path's output statements for Spring Web MVC tests.
 * For each method and path it looks up the path's PathOutputData. It drops mock statements whose
 * simple class name contains HttpServletRequest, plus when-statements whose input parameter
 * SpringSpecialClassUtil identifies as an HttpServletRequest mock.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.util.SpringSpecialClassUtil;

public class HttpServletRequestWebMvcHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {

        for (var methodLevelGenerationData : testGenerationData.getClassLevelGenerationData()
                .getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
                // Only statements already present for the path are filtered, so the statements
                // must be produced before this handler runs.
                PathOutputData pathOutputData = testOutputData.getPathOutputData(data);

                // drop mocks of HttpServletRequest and the when-statements on them
                pathOutputData.getPathLevelStatements().removeIf(i -> {
                    StateData mockCandidateStateData = i.getStateData();
                    if (mockCandidateStateData instanceof MockStateData stateData) {
                        // A substring test, so any simple class name that merely contains
                        // HttpServletRequest is removed as well.
                        return stateData.getSimpleClassName().contains("HttpServletRequest");
                    }

                    // Reached only when the statement is not a mock statement. Any other statement
                    // falls through to false and is kept.
                    StateData whenCandidateStateData = i.getStateData();
                    if (whenCandidateStateData instanceof WhenStatementStateData whenStateData) {
                        return SpringSpecialClassUtil.isInputParameterHttpServletRequestMock(whenStateData.getInputParameter());
                    }

                    return false;
                });

            }
        }
    }
}
