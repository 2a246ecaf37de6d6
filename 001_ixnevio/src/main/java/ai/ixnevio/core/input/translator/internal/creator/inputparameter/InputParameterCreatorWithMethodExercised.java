/*
 * Builds the parameters for a variable whose value comes from exercised methods. It emits one
 * parameter per method exercised, and each is followed by the related mock parameters found for
 * every value its return value contains. The context's set of processed variable names is shared
 * state. The first call for a name records it, and later calls for that name return only the INPUT
 * parameter, if one was made.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

@Singleton
public class InputParameterCreatorWithMethodExercised {

    @Inject
    protected InputParameterCreatorFactory factory;

    @Inject
    protected InputParameterCreatorForRelatedLocalVariable inputParameterCreatorForRelatedLocalVariable;

    public List<InputParameter> toInputParametersWithMethodExercised(final TranslatorContext context,
                                                                     final List<VariableYAML> allVariables,
                                                                     final VariableYAML variable,
                                                                     final InputParameterType type,
                                                                     final List<MethodExercised> methodsExercised,
                                                                     final Value value)
    {
        final List<InputParameter> inputParameters = new ArrayList<>();

        var ipType = type;

        // An INPUT variable first gets a plain parameter with no method exercised. Its method
        // parameters are then labelled LOCAL_VARIABLE instead of INPUT.
        if (ipType == InputParameterType.INPUT) {
            inputParameters.add(factory.createInputParameter(variable.getName(), ipType, value));
            ipType = InputParameterType.LOCAL_VARIABLE;
        }

        // The check comes after the INPUT parameter is added. A repeated INPUT variable therefore
        // still yields its plain parameter, but no second set of method parameters.
        if (context.getVariablesAlreadyProcessed().contains(variable.getName())) {
            return inputParameters;
        }

        // The name is recorded before any related lookups run, so a nested call for the same name
        // stops at the check above.
        context.getVariablesAlreadyProcessed().add(variable.getName());

        // A final copy is needed because the lambda below cannot capture the reassigned ipType.
        final InputParameterType finalType = ipType;
        inputParameters.addAll(
                methodsExercised.stream()
                        .map(me -> factory.createInputParameter(variable.getName(), finalType, me, value))
                        .toList());
        return inputParameters.stream()
                .map(ip -> {
                    // The INPUT parameter has no method exercised and passes through unchanged.
                    if (ip.getMethodExercised() == null)
                        return List.of(ip);
                    // Example: a return value whose getAllValues holds uuids a and b gives ip,
                    // then the mocks named a, then those named b.
                    List<InputParameter> allRelatedInputParameter =
                            ip.getMethodExercised().getReturnValue().getAllValues().stream()
                                    .map(v -> inputParameterCreatorForRelatedLocalVariable.createRelatedInputParameterForUuid(context,
                                            allVariables,
                                            v.getUuid()))
                                    .flatMap(Collection::stream)
                                    .toList();
                    // union builds a new list with ip first, keeping order and duplicates.
                    return ListUtils.union(List.of(ip),allRelatedInputParameter);
                })
                .flatMap(Collection::stream)
                .toList();
    }


}
