/*
 * Fills in each test path's thrown-exception list for JUnit output. A first pass over every method
 * and path adds the method's declared throws and the exceptions found in the path's input
 * parameters to the path output data found through InputParamUtil. A second pass adds each path's
 * constructor exceptions.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.util.InputParamUtil;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PathExceptionsThrownJunitHandler extends ClassDataHandler {
    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {

        for (MethodLevelGenerationData data : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData pathInputLevelGenerationData : data.getPathInputLevelGenerationData()) {
                PathInputParameters pathInputParameters = pathInputLevelGenerationData.getInput();

                PathLevelDataForHandlers pathLevelDataForHandlers = InputParamUtil.getDataForHandlersAtPathLevel(outputData, data, pathInputParameters);

                    // The method's declared exceptions are added for every one of its paths,
                    // before that path's own thrown exceptions.
                    pathLevelDataForHandlers.getPathOutputData().getExceptionsThrown().addAll(data.getThrowsExceptions());

                    List<String> thrownExceptions = pathInputParameters.findThrownExceptions();

                    pathLevelDataForHandlers.getPathOutputData().getExceptionsThrown().addAll(thrownExceptions);

            }
        }

        // Runs after the first pass, so constructor exceptions come after the others if the
        // collection keeps insertion order.
        for(MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
                List<String> constructorExceptions = data.getInput().getConstructorExceptions();
                PathOutputData pathOutputData = outputData.getPathOutputData(data);
                // A null constructor exception list is treated as empty, so such paths add nothing
                // here.
                pathOutputData.getExceptionsThrown().addAll(CollectionUtils.emptyIfNull(constructorExceptions));
            }
        }
    }
}
