/*
 * Builds the one RESULT parameter, named result, for a reference variable. Its value comes from
 * converting the reference itself. If that fails, it comes from converting the variable the
 * reference points to, found by name among all variables. The value's uuid is then overwritten
 * with the referred name.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableCreators;
import ai.ixnevio.core.input.yaml.variables.VariableReferenceYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@Singleton
public class InputParameterResultCreator {

    @Inject
    protected VariableCreators variableCreators;

    @Inject
    protected InputParameterCreatorFactory factory;

    /**
     * The variable is cast to VariableReferenceYAML without a check, so any other type throws
     * ClassCastException.
     */
    public List<InputParameter> toInputParameter(final TranslatorContext context,
                                                 final List<VariableYAML> allVariables,
                                                 final VariableYAML variable) {
        final VariableReferenceYAML variableResult = (VariableReferenceYAML) variable;
        Value value = variableCreators.toValue(context, List.of(variableResult)).stream().findFirst().orElse(null);
        if (value == null) {
            // The fallback runs only when the reference itself converts to nothing; if both
            // attempts fail, no parameter is made.
            value = tryCreateValueForReferredVariable(context, allVariables, variableResult);
            if (value == null) {
                return Collections.emptyList();
            }
        }

        // This mutates the converter's value object. Example: a reference to x gives a value with
        // uuid x, whatever uuid the converter assigned.
        value.setUuid(variableResult.getReferredVariable());

        // The result list holds exactly one element whenever a value was found.
        return List.of(factory.createInputParameter("result", InputParameterType.RESULT, value));
    }

    /**
     * The first variable whose name equals the referred name wins. No match, or an empty
     * conversion, returns null.
     */
    Value tryCreateValueForReferredVariable(final TranslatorContext context,
                                            final List<VariableYAML> allVariables,
                                            final VariableReferenceYAML variableResult) {
        final VariableYAML variableYAML = allVariables.stream()
                .filter(v -> Objects.equals(v.getName(), variableResult.getReferredVariable()))
                .findFirst()
                .orElse(null);
        if (variableYAML != null) {
            return variableCreators.toValue(context, List.of(variableYAML)).stream().findFirst().orElse(null);
        }
        return null;
    }

}
