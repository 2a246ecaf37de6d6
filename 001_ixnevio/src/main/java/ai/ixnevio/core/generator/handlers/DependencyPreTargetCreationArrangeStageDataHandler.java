/*
 * For each path, processes from the valid inputs the static and field ones whose exercised method
 * does not have this as a parameter, and also field access over an instance. Both kinds are passed
 * to InputParamUtil with false as the last flag. Valid inputs of any other type are not touched
 * here.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.InputParamUtil;

import java.util.List;

public class DependencyPreTargetCreationArrangeStageDataHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData()
                .getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData
                    .getPathInputLevelGenerationData()) {
                PathInputParameters inputs = data.getInput();
                PathOutputData pathOutputData = outputData.getPathOutputData(data);
                //Handle static calls and field access
                for (InputParameter ip : inputs.getValidInputParameters()) {
                    // A STATIC or FIELD input whose exercised method has this as a parameter fails
                    // this test, and the post-target handler processes it instead.
                    if (List.of(InputParameterType.STATIC, InputParameterType.FIELD)
                            .contains(ip.getType()) && !InputParamUtil
                            .doesMethodExercisedHasThisAsParameter(ip)) {
                        InputParamUtil
                                .processExternalCallDependency(pathOutputData, inputs, List.of(ip), outputData, false);
                    } else if (InputParameterType.FIELD_ACCESS.equals(ip.getType())) {
                        // FIELD_ACCESS is processed here with false, and again in the post-target
                        // handler with true.
                        InputParamUtil.processFieldAccessOverInstance(pathOutputData, inputs, ip, outputData, false);
                    }
                }
            }
        }
    }
}
