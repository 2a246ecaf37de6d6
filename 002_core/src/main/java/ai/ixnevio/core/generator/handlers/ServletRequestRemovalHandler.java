/*
 * Removes two kinds of statements from every path. The first is mock statements for
 * HttpServletRequest types. The second is stubbing statements whose input parameter
 * SpecialTypeChecks reports as a servlet request mock. All other statements stay in place and keep
 * their order.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.util.SpecialTypeChecks;

public class ServletRequestRemovalHandler extends AbstractHandler {

    public ServletRequestRemovalHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (PathInputLevelGenerationData pathData : testGenerationData.getPathInputLevelGenerationData()) {
            PathOutputData outputForPath = testOutputData.findPathOutputByIdentifier(pathData);

            outputForPath.getPathLevelStatements().removeIf(
                    statement -> {
                        if (statement.getStateData() instanceof MockStateData mockData) {
                            // This is a substring match on the simple class name, so a name such
                            // as MockHttpServletRequest also matches.
                            return mockData.getSimpleClassName().contains("HttpServletRequest");
                        } else if (statement.getStateData() instanceof WhenStatementStateData whenData) {
                            // A when statement is dropped only if SpecialTypeChecks flags its
                            // input parameter.
                            return SpecialTypeChecks.isServletRequestMock(whenData.getInputParameter());
                        }
                        return false;
                    }
            );
        }
    }
}
