/*
 * Copies the branches of each input path onto the path output found for it by identifier.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;

public class BranchHandler  extends AbstractHandler{

    public BranchHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (PathInputLevelGenerationData pathInputData : testGenerationData.getPathInputLevelGenerationData()) {
            // Inputs with no path contribute nothing; found branches are added to whatever the
            // output already holds.
            if (pathInputData.getPath() != null) {
                testOutputData.findPathOutputByIdentifier(pathInputData).getBranches().addAll(pathInputData.getPath().getBranches());
            }
        }
    }
}
