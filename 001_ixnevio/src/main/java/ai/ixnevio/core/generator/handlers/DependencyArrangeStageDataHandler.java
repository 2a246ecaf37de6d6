/*
 * Walks every path input of every method in the class-level generation data and passes its valid
 * input parameters to InputParamUtil, which works on the matching PathOutputData. Each path is
 * handled in two passes: first each qualifying parameter on its own, then the parameters the path
 * output holds for processing after the target object, as one list.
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

public class DependencyArrangeStageDataHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
                PathInputParameters inputs = data.getInput();
                PathOutputData pathOutputData = outputData.getPathOutputData(data);

                for (InputParameter ip : inputs.getValidInputParameters()) {
                    // FIELD and INTERNAL parameters always qualify, and STATIC ones only when the
                    // exercised method takes them as a parameter; types other than these and
                    // FIELD_ACCESS are skipped.
                    if (List.of(InputParameterType.FIELD, InputParameterType.INTERNAL).contains(ip.getType()) || (ip.getType() == InputParameterType.STATIC && InputParamUtil.doesMethodExercisedHasThisAsParameter(
                            ip))) {
                        InputParamUtil.processExternalCallDependency(pathOutputData, inputs, List.of(ip), outputData, true);
                    } else if (InputParameterType.FIELD_ACCESS.equals(ip.getType())) {
                        InputParamUtil.processFieldAccessOverInstance(pathOutputData, inputs, ip, outputData, true);
                    }
                }

                // The after-target set is read only after the loop, so this batch sees whatever
                // the per-parameter calls above left in it.
                InputParamUtil.processExternalCallDependency(pathOutputData, inputs,
                                                             pathOutputData.getInputParametersProcessAfterTargetObj().stream().toList(),
                                                             outputData, true);
            }

        }
    }

}
