/*
 * Runs the arrange-stage dependency processing that passes true as the last flag to
 * InputParamUtil. For each path it first handles, from the valid inputs, internal ones, static or
 * field ones whose exercised method has this as a parameter, and field access over an instance.
 * After that loop it processes the inputs that the path output holds for after the target object.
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

public class DependencyPosTargetCreationArrangeStageDataHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData()
                .getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData
                    .getPathInputLevelGenerationData()) {
                PathInputParameters inputs = data.getInput();
                PathOutputData pathOutputData = outputData.getPathOutputData(data);
                //Handle internal items; static fields, field access over instance and externals
                for (InputParameter ip : inputs.getValidInputParameters()) {
                    // INTERNAL inputs always qualify. STATIC and FIELD inputs qualify only when
                    // the exercised method has this as a parameter. This is the exact complement
                    // of the pre-target handler's condition, so each such input is processed by
                    // one of the two handlers.
                    if (InputParameterType.INTERNAL == ip.getType()
                            || (List.of(InputParameterType.STATIC, InputParameterType.FIELD)
                            .contains(ip.getType()) && InputParamUtil
                            .doesMethodExercisedHasThisAsParameter(ip))) {
                        InputParamUtil
                                .processExternalCallDependency(pathOutputData, inputs, List.of(ip), outputData, true);
                    } else if (InputParameterType.FIELD_ACCESS.equals(ip.getType())) {
                        // FIELD_ACCESS inputs are processed here with true, and in the pre-target
                        // handler with false.
                        InputParamUtil.processFieldAccessOverInstance(pathOutputData, inputs, ip, outputData, true);
                    }
                }
                // This runs after the loop, so inputs added to the deferred set during the loop
                // are included. stream().toList() takes a snapshot, so additions made while this
                // call runs are not part of it.
                InputParamUtil.processExternalCallDependency(pathOutputData, inputs,
                        pathOutputData.getInputParametersProcessAfterTargetObj().stream().toList(), outputData, true);
            }
        }
    }
}
