/*
 * Copies the branch records of each path of every method under test into that path's output data,
 * so later stages can use them.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;

public class BranchCommentsHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData()
                .getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData
                    .getPathInputLevelGenerationData()) {
                // A null branch list means nothing was recorded for the path, and the output data
                // for that path is not even looked up.
                if (data.getInput().getBranches() != null) {
                    PathOutputData pathOutputData = outputData.getPathOutputData(data);
                    // Appends to whatever the path output already holds rather than replacing it.
                    pathOutputData.getBranches().addAll(data.getInput().getBranches());
                }
            }
        }
    }
}
