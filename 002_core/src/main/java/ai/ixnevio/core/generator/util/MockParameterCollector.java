/*
 * Selects which input parameters of the analysed methods become mocks in a generated test. It
 * flattens the valid input parameters of every path, keeps fields whose value is a MOCK, and
 * removes duplicates by name. Plain fields are kept only when an internal field dependency uses
 * the same name.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.StreamUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.parser.model.dependency.FieldCallDependency;

import java.util.Collection;
import java.util.List;

public final class MockParameterCollector {

    public static List<InputParameter> collectMockParameters(List<MethodInputParameters> methodInputParameters,
            List<FieldCallDependency> fieldCallDependencies) {

        // Internal field dependencies, narrowed to one per field name, later decide which
        // non-autowired mock fields survive.
        var internalFieldDependencies = fieldCallDependencies.stream()
                .filter(FieldCallDependency::isInternalField)
                .filter(StreamUtil.distinctBy(FieldCallDependency::getFieldName))
                .toList();

        return methodInputParameters.stream()
                .map(MethodInputParameters::getPaths)
                .flatMap(Collection::stream)
                .map(PathInputParameters::getValidInputParameters)
                .flatMap(Collection::stream)
                .filter(parameter -> {
                    // Only FIELD and FIELD_WITH_AUTOWIRED parameters whose value type is MOCK
                    // pass; every other parameter is dropped.
                    if (List.of(InputParameterType.FIELD, InputParameterType.FIELD_WITH_AUTOWIRED)
                            .contains(parameter.getType())) {
                        return IxnevioType.MOCK == parameter.getValue().getIxnevioType();
                    }
                    return false;
                })
                .toList()
                .stream()
                .filter(StreamUtil.distinctBy(InputParameter::getName))
                .filter(parameter -> {
                    // Autowired fields are always kept. A plain FIELD mock named repo, for
                    // example, survives only if some internal dependency has the field name repo.
                    if (parameter.getType() == InputParameterType.FIELD_WITH_AUTOWIRED) {
                        return true;
                    }
                    return internalFieldDependencies.stream()
                            .anyMatch(dependency -> dependency.getFieldName().equals(parameter.getName()));
                })
                .toList();
    }

    /**
     * Throws even when invoked through reflection, so no instance can exist.
     */
    private MockParameterCollector() {
        throw new UnsupportedOperationException(
                "This is a utility class and cannot be instantiated");
    }

}
