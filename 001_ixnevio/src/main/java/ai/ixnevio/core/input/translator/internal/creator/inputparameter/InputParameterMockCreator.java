/*
 * Creates parameters for mock variables, routing each by what the mock defines. A mock with
 * neither expressions nor fields gives nothing as a field or local variable, and a single plain
 * parameter otherwise. As FIELD_ACCESS it gives one parameter per mocked field. In every other
 * case its expressions are translated to exercised methods and handed to the shared
 * with-method-exercised builder. Each field or method result then pulls in the mocks whose names
 * match its uuid.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.extractor.input.exercised.FieldAccess;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableWithFieldsCreator;
import ai.ixnevio.core.input.yaml.variables.VariableMockYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;

public class InputParameterMockCreator extends InputParameterCreatorBase {
    /**
     * Shared builder that applies the processed-name check and the related-mock expansion for
     * method results.
     */
    @Inject
    protected InputParameterCreatorWithMethodExercised inputParameterCreatorWithMethodExercised;

    @Override
    public boolean apply(final TranslatorContext context, final VariableYAML variableYAML) {
        // Matches only VariableMockYAML instances, so toInputParameter can cast without checking.
        return variableYAML instanceof VariableMockYAML;
    }

    @Override
    public List<InputParameter> toInputParameter(final TranslatorContext context,
                                                 final List<VariableYAML> allVariables,
                                                 final VariableYAML variable,
                                                 final InputParameterType type)
    {
        // The cast relies on apply having matched; any other variable type throws
        // ClassCastException here.
        final VariableMockYAML variableMockYAML = (VariableMockYAML) variable;
        // The value is computed before branching and may be null; the plain branch below passes a
        // null value straight to the factory.
        final Value value = variableCreators.toValue(context, List.of(variableMockYAML)).stream().findFirst().orElse(null);
        if (variableMockYAML.getMockExpressions().isEmpty() && variableMockYAML.getFields().isEmpty()) {
            // Example: an empty mock requested as INPUT still yields one parameter named after the
            // variable, while the same mock requested as FIELD yields an empty list.
            if (type == InputParameterType.FIELD
                    || type == InputParameterType.LOCAL_VARIABLE) {
                return Collections.emptyList();
            } else {
                return List.of(factory.createInputParameter(variable.getName(), type, value));
            }
        }
        // Only FIELD_ACCESS reads the mock's fields. Every other kind, FIELD included, goes
        // through the mock expressions, even when only fields are set.
        if (type == InputParameterType.FIELD_ACCESS) {
            return createInputParametersRelatedToFieldAccess(context,
                    allVariables,
                    type,
                    variableMockYAML,
                    value);
        } else {
            return createInputParametersRelatedToMethodExercised(context,
                    allVariables,
                    variable,
                    type,
                    variableMockYAML,
                    value);
        }
    }

    /**
     * Translates the mock expressions and delegates. The processed-name check in the builder means
     * a mock seen earlier contributes no method parameters again.
     */
    List<InputParameter> createInputParametersRelatedToMethodExercised(final TranslatorContext context,
                                                                       final List<VariableYAML> allVariables,
                                                                       final VariableYAML variable,
                                                                       final InputParameterType type,
                                                                       final VariableMockYAML variableMockYAML,
                                                                       final Value value)
    {
        final List<MethodExercised> methodsExercised
                = methodTranslator.toMethodExercised(context, variableMockYAML.getMockExpressions());
        return this.inputParameterCreatorWithMethodExercised.toInputParametersWithMethodExercised(context,
                allVariables,
                variable,
                type,
                methodsExercised,
                value);
    }

    /**
     * The type parameter is passed through, so every field parameter takes the caller's kind,
     * which is FIELD_ACCESS on the path above.
     */
    List<InputParameter> createInputParametersRelatedToFieldAccess(final TranslatorContext context,
                                                                   final List<VariableYAML> allVariables,
                                                                   final InputParameterType type,
                                                                   final VariableMockYAML variableMockYAML,
                                                                   final Value value)
    {
        // Maps each field name to its value. Entries are produced in the map's iteration order, so
        // output order follows that map.
        final Map<String, Value> mockFieldsValues =
                VariableWithFieldsCreator.extractFields(context, variableMockYAML.getFields());
        return mockFieldsValues.entrySet().stream()
                .map(entry -> {
                    // Each parameter is named after the field and wraps that field's value in a
                    // FieldAccess, yet it still carries the whole mock's value.
                    final InputParameter inputParameter = factory.createInputParameter(entry.getKey(),
                            type,
                            new FieldAccess(entry.getValue()),
                            value);
                    // The field value's uuid names the mocks that stand behind this field.
                    final String returnUuid = entry.getValue().getUuid();
                    final List<InputParameter> allRelatedInputParameter
                            = this.inputParameterCreatorForRelatedLocalVariable.createRelatedInputParameterForUuid(context,
                            allVariables,
                            returnUuid);
                    // The field parameter precedes its related mocks; all field groups are
                    // flattened into one list.
                    return ListUtils.union(List.of(inputParameter), allRelatedInputParameter);
                })
                .flatMap(Collection::stream)
                .toList();
    }

}
