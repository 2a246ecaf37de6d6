/*
 * Collects, per test path, the external-call dependencies of values the generated test must build.
 * Each value or parameter list is handed to InputParamUtil together with the path output and the
 * shared test output. Three sources are walked in order. First come all values of INPUT
 * parameters. Next, when the path has any LOCAL_VARIABLE parameter, come all values of
 * constructor-type parameters. Last, when the target object comes from a static factory method,
 * come the inputs whose value UUIDs match that factory's arguments. The first two steps pass false
 * as the final flag; the factory step passes true.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.extractor.TestInputsExtractorUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.util.InputParamUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class LocalVariableDependencyDataHandler extends ClassDataHandler {

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (var methodLevelGenerationData : testGenerationData.getClassLevelGenerationData()
                .getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
                PathInputParameters inputs = data.getInput();
                List<InputParameter> inputParameters = inputs.findByType(InputParameterType.INPUT);
                PathOutputData pathOutputData = testOutputData.getPathOutputData(data);
                for (InputParameter inputParameter : inputParameters) {
                    List<Value> allValues = inputParameter.getValue().getAllValues();
                    allValues.forEach(currentValue -> {
                        // Each value from getAllValues is processed separately, with the whole
                        // path's inputs as context.
                        InputParamUtil.processExternalCallDependencyForValue(pathOutputData,
                                inputs, currentValue, testOutputData, false);
                    });
                }

                // when local variables exist, also process the values of constructor type input parameters
                if (!inputs.findByType(InputParameterType.LOCAL_VARIABLE).isEmpty()) {
                    List<Value> valueListFromNewInstanceParams = new ArrayList<>();
                    //add values which are local called from constructor parameters
                    for (InputParameter inputParameter : inputs.getInputParameters()) {
                        // Values from all constructor-type parameters are gathered first and
                        // processed afterwards. A value listed under two parameters is therefore
                        // processed twice.
                        if (TestInputsExtractorUtil.isInputParameterConstructorType(inputParameter)) {
                            valueListFromNewInstanceParams.addAll(inputParameter.getValue().getAllValues());
                        }
                    }

                    for (Value value : valueListFromNewInstanceParams) {
                        InputParamUtil.processExternalCallDependencyForValue(pathOutputData, inputs, value, testOutputData, false);
                    }
                }

                // A path without a constructor parameter skips the factory step.
                if (data.getInput().findConstructorParameter() != null) {
                    InputParameter constructorParameter = data.getInput().findConstructorParameter();
                    Value constructorParameterValue = constructorParameter.getValue();

                    // Any other content, such as a NewInstanceContent, gets no extra processing
                    // here.
                    if (constructorParameterValue.getContent() instanceof StaticMethodReturnContent smrc) {
                        List<ParameterExercised> parameterExercisedList = smrc.getParameters();
                        processTargetObjectInputDependencies(pathOutputData, testOutputData, inputs, parameterExercisedList);
                    }
                }
            }
        }
    }

    // processes external call dependencies of the inputs whose values are parameters of the target object's factory method
    private static void processTargetObjectInputDependencies(PathOutputData pathOutputData, TestOutputData testOutputData, PathInputParameters inputParameters, List<ParameterExercised> parameterExercisedList) {
        // An empty argument list skips the call to InputParamUtil entirely.
        if (!parameterExercisedList.isEmpty()) {
            // Arguments with a null value or a null UUID are left out and so select nothing.
            Set<String> paramUUIDs = parameterExercisedList.stream()
                    .filter(parameterExercised -> parameterExercised.getValue() != null && parameterExercised.getValue().getUuid() != null)
                    .map(parameterExercised -> parameterExercised.getValue().getUuid())
                    .collect(Collectors.toSet());

            // Matching is by value UUID only. Factory arguments with UUIDs a and b select just the
            // inputs whose values carry a or b, whatever their parameter type.
            List<InputParameter> inputParametersForTargetObject = inputParameters.getInputParameters().stream()
                    .filter(inputParameter -> inputParameter.getValue() != null
                            && paramUUIDs.contains(inputParameter.getValue().getUuid()))
                    .toList();

            // Unlike the two earlier steps, this call passes the whole selected list at once, with
            // the flag true.
            InputParamUtil.processExternalCallDependency(pathOutputData, inputParameters, inputParametersForTargetObject, testOutputData, true);
        }
    }
}
