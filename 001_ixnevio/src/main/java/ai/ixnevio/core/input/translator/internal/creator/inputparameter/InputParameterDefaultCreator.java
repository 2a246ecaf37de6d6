/*
 * Fallback creator that accepts any variable. It converts the variable to a value and emits one
 * parameter of the requested type. It then appends the related parameters for each MOCK-typed
 * value nested inside that value.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.common.util.CollectionsUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import java.util.Collection;
import java.util.List;

public class InputParameterDefaultCreator extends InputParameterCreatorBase {

    @Override
    public boolean apply(final TranslatorContext context, final VariableYAML variableYAML) {
        // Returns true for every variable. If creators are tried in turn and the first match wins,
        // any creator checked after this one is never reached.
        return true;
    }

    @Override
    public List<InputParameter> toInputParameter(final TranslatorContext context,
                                                 final List<VariableYAML> allVariables,
                                                 final VariableYAML variable,
                                                 final InputParameterType type)
    {
        // Only the first converted value is used; an empty conversion yields no parameters at all.
        final Value value = variableCreators.toValue(context, List.of(variable)).stream().findFirst().orElse(null);
        if (value == null) {
            return List.of();
        }
        final InputParameter inputParameter = factory.createInputParameter(variable.getName(), type, value);
        // Every nested value of type MOCK contributes its uuid, which names the mock variables
        // whose parameters are appended.
        final List<InputParameter> inputParameterListRelated =
                value.getAllValues().stream()
                        .filter(v -> v.getIxnevioType() == IxnevioType.MOCK)
                        .map(v -> inputParameterCreatorForRelatedLocalVariable.createRelatedInputParameterForUuid(context,
                                allVariables,
                                v.getUuid()))
                        .flatMap(Collection::stream)
                        .toList();
        // The variable's own parameter comes first, followed by the related ones in value order.
        return CollectionsUtil.joinLists(List.of(inputParameter), inputParameterListRelated);
    }

}
