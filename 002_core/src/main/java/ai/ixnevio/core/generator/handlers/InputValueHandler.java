/*
 * Each value is handed to a fresh MockStatementGenerator with the final flag false, the opposite
 * of the flag FieldInputHandler passes. Statements go to the path's output data, which is looked
 * up once per path and shared by both passes.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.TestInputsExtractorUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.MockStatementGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes all values of the INPUT parameters of each path and, when the path has local variables,
 * all values of its constructor-type parameters.
 */
public class InputValueHandler extends AbstractHandler {
    public InputValueHandler(ClassLoader classLoader) {
        super(classLoader);
    }



    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (PathInputLevelGenerationData pathData : testGenerationData.getPathInputLevelGenerationData()) {
            PathInputParameters pathWithInputParameters = pathData.getInput();
            List<InputParameter> inputParameters = pathWithInputParameters.findByType(InputParameterType.INPUT);
            PathOutputData outputForPath = testOutputData.findPathOutputByIdentifier(pathData);
            for (InputParameter inputParameter : inputParameters) {
                // Every value returned by getAllValues is processed on its own.
                List<Value> values = inputParameter.getValue().getAllValues();
                values.forEach(value -> {
                    // A new generator is made per value, so no generator state carries over from
                    // one value to the next.
                    MockStatementGenerator mockStatementGenerator = new MockStatementGenerator(classLoader);
                    mockStatementGenerator.processValue(outputForPath, pathWithInputParameters, value, testOutputData, false);
                });
            }
            // A LOCAL_VARIABLE parameter only enables this pass; the values processed are those of
            // the constructor-type parameters, not of the local variables themselves.
            if (!pathWithInputParameters.findByType(InputParameterType.LOCAL_VARIABLE).isEmpty()) {
                List<Value> localVariables = new ArrayList<>();
                for (InputParameter inputParameter : pathWithInputParameters.getInputParameters()) {
                    if (TestInputsExtractorUtil.isInputParameterConstructorType(inputParameter)) {
                        localVariables.addAll(inputParameter.getValue().getAllValues());
                    }
                }
                for (Value value : localVariables) {
                    MockStatementGenerator mockStatementGenerator = new MockStatementGenerator(classLoader);
                    mockStatementGenerator.processValue(outputForPath, pathWithInputParameters, value, testOutputData, false);
                }
            }


        }

    }
}
