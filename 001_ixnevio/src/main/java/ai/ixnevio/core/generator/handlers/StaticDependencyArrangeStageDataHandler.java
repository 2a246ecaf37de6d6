/*
 * Goes through every path input of every method in the class-level generation data. For each valid
 * input parameter on a path, it passes STATIC and FIELD_ACCESS parameters, along with that path's
 * output data, to InputParamUtil helpers. All other parameter types are skipped.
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

/**
 * Handler class responsible for processing static dependencies.
 */

public class StaticDependencyArrangeStageDataHandler extends ClassDataHandler {

	@Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {

    	for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {

    		for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {

                PathInputParameters inputs = data.getInput();
                // The output is looked up per path, so each path's results are written to its own
                // PathOutputData.
                PathOutputData pathOutputData = outputData.getPathOutputData(data);

                for (InputParameter ip : inputs.getValidInputParameters()) {
                    // A STATIC parameter for which the check returns true falls through to the
                    // else-if, does not match FIELD_ACCESS, and is skipped.
                    if (InputParameterType.STATIC == ip.getType() && !InputParamUtil.doesMethodExercisedHasThisAsParameter(ip)) {
                        // The single parameter is wrapped in an immutable one-element list because
                        // this helper takes a list.
                        InputParamUtil.processExternalCallDependency(pathOutputData, inputs, List.of(ip), outputData, false);
                    } else if (InputParameterType.FIELD_ACCESS.equals(ip.getType())) {
                        InputParamUtil.processFieldAccessOverInstance(pathOutputData, inputs, ip, outputData, false);
                    }
                }
            }
    	}
    }

}
