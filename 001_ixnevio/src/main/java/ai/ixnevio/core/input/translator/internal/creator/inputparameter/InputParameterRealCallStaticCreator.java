/*
 * Creates parameters for variables produced by real static calls. When the variable lists method
 * calls, they are translated to exercised methods and expanded by the shared builder, which adds
 * related mocks and applies the processed-name check. With no calls it returns one plain parameter
 * carrying the variable's value.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.yaml.variables.VariableRealStaticCallYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.List;

public class InputParameterRealCallStaticCreator extends InputParameterCreatorBase {

    @Inject
    protected InputParameterCreatorWithMethodExercised inputParameterCreatorWithMethodExercised;

    @Override
    public boolean apply(final TranslatorContext context, final VariableYAML variableYAML) {
        // Matches only VariableRealStaticCallYAML instances, which the cast below depends on.
        return variableYAML instanceof VariableRealStaticCallYAML;
    }

    @Override
    public List<InputParameter> toInputParameter(final TranslatorContext context,
                                                 final List<VariableYAML> allVariables,
                                                 final VariableYAML variable,
                                                 final InputParameterType type)
    {
        VariableRealStaticCallYAML variableRealStaticCallYAML = (VariableRealStaticCallYAML) variable;
        // Only the first converted value is used, and it may be null.
        Value value = variableCreators.toValue(context, List.of(variableRealStaticCallYAML)).stream().findFirst().orElse(null);
        // A null list and an empty list both count as no calls and take the plain path.
        if (variableRealStaticCallYAML.getMethodCalls() != null &&
                !variableRealStaticCallYAML.getMethodCalls().isEmpty()) {
            List<MethodExercised> methodsExercised
                    = methodTranslator.toMethodExercised(context, variableRealStaticCallYAML.getMethodCalls());
            // Repeat calls for an already processed name return only a plain INPUT parameter, or
            // nothing for other kinds.
            return this.inputParameterCreatorWithMethodExercised.toInputParametersWithMethodExercised(context,
                    allVariables,
                    variable,
                    type,
                    methodsExercised,
                    value);
        }

        // The value is passed through even when null. Unlike the default creator, this path never
        // returns an empty list.
        return List.of(factory.createInputParameter(variable.getName(), type, value));
    }

}
