/*
 * Fills each path's thrown-exception list for Spring Web MVC tests. It adds the method's declared
 * throws, then the path's thrown exceptions, which may be extended with java.lang.Exception
 * depending on the path's result exception.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.util.InputParamUtil;
import ai.ixnevio.core.generator.util.SpringSpecialClassUtil;

import java.util.List;

public class PathExceptionsThrownSpringWebMvcHandler extends ClassDataHandler {
    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for (MethodLevelGenerationData data : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData pathInputLevelGenerationData : data.getPathInputLevelGenerationData()) {
                PathInputParameters pathInputParameters = pathInputLevelGenerationData.getInput();

                PathLevelDataForHandlers pathLevelDataForHandlers = InputParamUtil.getDataForHandlersAtPathLevel(outputData, data, pathInputParameters);

                pathLevelDataForHandlers.getPathOutputData().getExceptionsThrown().addAll(data.getThrowsExceptions());

                InputParameter resultParameterException = pathInputParameters.findResultParameterException();
                List<String> thrownExceptions = pathInputParameters.findThrownExceptions();

                // Example: thrown list [IOException] with no result exception becomes
                // [IOException, java.lang.Exception], as does one whose result exception type
                // SpringSpecialClassUtil counts as a response status exception; any other result
                // exception type leaves the list as is. The add writes into the list returned by
                // findThrownExceptions.
                if (!thrownExceptions.contains("java.lang.Exception") &&
                        (resultParameterException == null || SpringSpecialClassUtil.isClassTypeResponseStatusException(resultParameterException.getValue().getValueType()))
                ) {
                    thrownExceptions.add("java.lang.Exception");
                }

                pathLevelDataForHandlers.getPathOutputData().getExceptionsThrown().addAll(thrownExceptions);
            }
        }
    }
}
