/*
 * Gathers, across every method and each of its paths, the valid input parameters that are fields
 * whose value is tagged MOCK. The nested streams flatten methods, then paths, then parameters into
 * one list in that order. Entries sharing a name are then filtered down, so a field mocked on
 * several paths or methods is not listed repeatedly.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.StreamUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;

import java.util.Collection;
import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class FieldUtil {

    public static List<InputParameter> getFieldsToMock(List<MethodInputParameters> allMethodInputParameters) {
        final List<InputParameter> inputParameters = allMethodInputParameters.stream()
                .map(methodInputParameters -> methodInputParameters.getPaths().stream()
                        .map(pathInputParameters -> pathInputParameters.getValidInputParameters().stream()
                                .filter(inputParameter -> inputParameter.getType() == InputParameterType.FIELD &&
                                        IxnevioType.MOCK.equals(inputParameter.getValue().getIxnevioType())).toList())
                        .flatMap(Collection::stream).toList())
                .flatMap(Collection::stream).toList();
        // StreamUtil.distinctBy is keyed on the parameter name only, so two entries with the same
        // name but different values collapse.
        return inputParameters.stream().filter(StreamUtil.distinctBy(InputParameter::getName)).toList();
    }

}
