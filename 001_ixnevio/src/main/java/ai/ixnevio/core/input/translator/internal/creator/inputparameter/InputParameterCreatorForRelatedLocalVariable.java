/*
 * Finds the mock variables whose name equals a given uuid and converts each one into input
 * parameters. This lets values produced by calls or field reads pull in the mocks standing behind
 * them. The kind is FIELD when the context's field set holds the uuid, and LOCAL_VARIABLE
 * otherwise. Conversion goes through InputParametersCreators, which is fetched from the injector
 * at call time rather than held in a field.
 */
package ai.ixnevio.core.input.translator.internal.creator.inputparameter;

import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.yaml.variables.VariableMockYAML;
import ai.ixnevio.core.input.yaml.variables.VariableYAML;

import com.google.inject.Singleton;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

@Singleton
public class InputParameterCreatorForRelatedLocalVariable {

    List<InputParameter> createRelatedInputParameterForUuid(final TranslatorContext context,
                                                            final List<VariableYAML> allVariables,
                                                            final String returnUuid) {
        final InputParameterType inputParameterType;
        // Membership in the context's fields decides the kind for every parameter produced by this
        // call.
        if (context.getFields().contains(returnUuid)) {
            inputParameterType = InputParameterType.FIELD;
        } else {
            inputParameterType = InputParameterType.LOCAL_VARIABLE;
        }
        // Only VariableMockYAML entries count, so a non-mock variable with the same name is
        // ignored; several mocks sharing the name are all kept.
        final List<VariableMockYAML> allRelatedMocks = allVariables.stream()
                .filter(av -> Objects.equals(av.getName(), returnUuid) && av instanceof VariableMockYAML)
                .map(av -> (VariableMockYAML) av)
                .toList();
        final InputParametersCreators inputParametersCreators
                = DependencyInjector.getInstanceFromInjector(InputParametersCreators.class);
        // Each matching mock is converted alone and the lists are flattened in allVariables order;
        // no match gives an empty list.
        return allRelatedMocks.stream()
                .map(ar -> inputParametersCreators.toInputParameters(context,
                        allVariables,
                        List.of(ar),
                        inputParameterType))
                .flatMap(Collection::stream)
                .toList();
    }

}
