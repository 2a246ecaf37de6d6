/*
 * For every path, sets up static mocks for each valid input parameter of type STATIC that
 * MockUtil.isExcludedFromMocking does not exclude. The mocks are written into that path's own
 * output data, which is fetched from the test output for each path. Parameters of other types, and
 * excluded static ones, are skipped without any output.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.PathLevelData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.MockUtil;

import java.util.List;

public class StaticParameterHandler extends AbstractHandler {


    public StaticParameterHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        MockUtil mockUtil = new MockUtil(classLoader);

        for (PathLevelData pathLevelData : testGenerationData.getPathLevelDataList()) {
            PathInputParameters pathInputParameters = pathLevelData.getPathInputParameters();
            PathOutputData pathOutputData = testOutputData.getPathOutputData(pathLevelData);

            for (InputParameter staticInput : pathInputParameters.getValidInputParameters()) {
                if (InputParameterType.STATIC == staticInput.getType()
                        && !MockUtil.isExcludedFromMocking(staticInput)) {
                    // Each qualifying parameter is passed alone in a one-element list, so
                    // addStaticMocks runs once per parameter rather than once for the whole path;
                    // the same false flag is passed on every call.
                    mockUtil.addStaticMocks(pathOutputData, pathInputParameters, List.of(staticInput), testOutputData, false);
                }
            }
        }
    }
}
