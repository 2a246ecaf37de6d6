/*
 * Maps each test path that ends in an exception to the class literal of that exception, for
 * TestNG-style expected-exception output. It walks every method and every path of the class and
 * asks the path inputs for the result exception parameter. It then records an entry in the
 * output's TestNG map, keyed by the test path name.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;

public class ExceptionThrownTestNgHandler extends ClassDataHandler {

    @Override
    public void process(final TestGenerationData testGenerationData, final TestOutputData testOutputData) {

        for (var methodLevelGenerationData : testGenerationData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData pathInputLevelGenerationData : methodLevelGenerationData.getPathInputLevelGenerationData()) {
                PathInputParameters pathInputParameters = pathInputLevelGenerationData.getInput();
                InputParameter resultException = pathInputParameters.findResultParameterException();
                // A path whose inputs hold no result exception adds no entry.
                if (isValidException(resultException)) {
                    String exceptionClass = getExceptionTypeThrown(resultException);
                    String shortExceptionType = GeneratorClassUtil.extractClassNameForImport(exceptionClass, testOutputData);
                    // The value is the short type plus .class, so a short type of IOException
                    // yields IOException.class. A later path with the same test path name
                    // overwrites the earlier entry.
                    testOutputData.getTestngExceptionsThrownByPath().put(pathInputParameters.getTestPathName(), shortExceptionType + ".class");
                }
            }
        }
    }

    /**
     * Protected and overridable. The base rule treats any non-null result exception as valid.
     */
    protected boolean isValidException(InputParameter resultException) {
        return resultException != null;
    }

    /**
     * Callers must pass a non-null parameter; process checks this with isValidException first.
     */
    public String getExceptionTypeThrown(InputParameter resultException) {
        return resultException.getValue().getValueType();
    }
}
