/*
 * For each path, generates mocking statements for the parameters tied to the tested object's
 * state, with the final flag set to true. Fields, internal parameters and static parameters whose
 * type is exercised are each passed to processParameters as a one-element list. Field accesses go
 * through processParameter. Last, the parameters that the path's output data holds for processing
 * after the target object are handled in one call.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.MockStatementGenerator;

import java.util.List;

public class FieldInputHandler extends AbstractHandler {
    public FieldInputHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        MockStatementGenerator mockStatementGenerator = new MockStatementGenerator(classLoader);
        for (PathInputLevelGenerationData pathLevelData : testGenerationData.getPathInputLevelGenerationData()) {
            PathInputParameters pathWithInputParameters = pathLevelData.getInput();
            PathOutputData pathOutputData = testOutputData.findPathOutputByIdentifier(pathLevelData);
            // Only the parameters the path reports as valid are considered.
            for (InputParameter ip : pathWithInputParameters.getValidInputParameters()) {
                // A STATIC parameter qualifies only when hasThisTypeExercised is true; other
                // static parameters are skipped here.
                if (List.of(InputParameterType.FIELD, InputParameterType.INTERNAL).contains(ip.getType()) ||
                        (ip.getType() == InputParameterType.STATIC && MockStatementGenerator.hasThisTypeExercised(ip))) {
                    mockStatementGenerator.processParameters(pathOutputData, pathWithInputParameters, List.of(ip), testOutputData, true);
                } else if (InputParameterType.FIELD_ACCESS.equals(ip.getType())) {
                    mockStatementGenerator.processParameter(pathOutputData, pathWithInputParameters, ip, testOutputData, true);
                }
            }
            // This runs once per path, after all field parameters. toList gives processParameters
            // its own list instead of the deferred collection itself.
            mockStatementGenerator.processParameters(pathOutputData, pathWithInputParameters, pathOutputData.getInputParametersProcessAfterTargetObj().stream().toList(), testOutputData, true);

        }


    }


}
