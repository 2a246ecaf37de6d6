/*
 * Builds state verification parameters from strings of the form name:declaration, producing one
 * group for altered variables and one for altered fields. Each declaration part is parsed for a
 * uuid and a type. The fully qualified type and generic type are resolved through the context's
 * imports handler and cached together with the uuid. The variable with that uuid is then converted
 * to a value. Any entry that is malformed, names no known variable or yields no value is dropped
 * rather than failing the whole list.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypePair;
import ai.ixnevio.core.input.translator.internal.DeclarationTranslator;
import ai.ixnevio.core.input.translator.internal.ExtractedDeclaration;
import ai.ixnevio.core.input.translator.internal.creator.variable.VariableCreators;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Singleton
public class InputParameterStateVerificationCreator {

    @Inject
    private DeclarationTranslator declarationTranslator;

    @Inject
    protected VariableCreators variableCreators;

    @Inject
    protected InputParameterCreatorFactory factory;

    /**
     * Altered variables come first in the result, then altered fields; an empty input list
     * contributes nothing.
     */
    List<InputParameter> toInputParameters(final TranslatorContext context,
                                           final List<VariableYAML> allVariables,
                                           final List<String> alteredFields,
                                           final List<String> alteredVariables) {
        final List<InputParameter> list = new ArrayList<>();
        list.addAll(createInputParameters(context,
                allVariables,
                alteredVariables,
                InputParameterType.STATE_VERIFICATION_PARAMETER));
        list.addAll(createInputParameters(context,
                allVariables,
                alteredFields,
                InputParameterType.STATE_VERIFICATION_FIELD));
        return list;
    }

    private List<InputParameter> createInputParameters(final TranslatorContext context,
                                                       final List<VariableYAML> allVariables,
                                                       final List<String> alteredVariables,
                                                       final InputParameterType inputParameterType)
    {
        return alteredVariables.stream()
                .map(af -> {
                    // Example: an entry with no colon splits into a single part, so the length is
                    // not 2 and the entry is skipped.
                    final String[] parts = af.split(":");
                    if (parts.length != 2) {
                        return null;
                    }
                    final String fieldName = parts[0];
                    // The text after the colon supplies the uuid and type used below.
                    final ExtractedDeclaration extractDeclaration = this.declarationTranslator.extractDeclaration(parts[1]);
                    // Both type names are resolved through the imports handler so the cache holds
                    // full names.
                    final String fullType
                            = context.getImportsHandler()
                            .get(extractDeclaration.getExtractedType().getType());
                    final String fullGenericType
                            = context.getImportsHandler()
                            .getGenericType(extractDeclaration.getExtractedType().getGenericType());
                    // The pair is cached before the variable lookup, so it stays in the cache even
                    // if the entry is dropped below.
                    context.getUuidTypeCache().add(
                            new UuidTypePair(extractDeclaration.getUuid(), fullType, fullGenericType));
                    // The uuid from the declaration is matched against variable names; the first
                    // match is used.
                    final VariableYAML variable = allVariables.stream()
                            .filter(v -> Objects.equals(v.getName(), extractDeclaration.getUuid()))
                            .findFirst()
                            .orElse(null);
                    if (variable == null) {
                        return null;
                    }
                    // Uses the three-argument toValue with false, unlike the other creators, which
                    // call the two-argument form.
                    final Value value = this.variableCreators.toValue(context, List.of(variable), false).stream().findFirst().orElse(null);
                    if (value == null) {
                        return null;
                    }
                    // Only altered-variable parameters store the name as the original value uuid;
                    // field parameters pass null.
                    final String originalValueUuid = (inputParameterType == InputParameterType.STATE_VERIFICATION_PARAMETER) ? fieldName : null;
                    return this.factory.createInputParameter(fieldName, inputParameterType, value, originalValueUuid);
                })
                .filter(Objects::nonNull)
                .toList();
    }

}
