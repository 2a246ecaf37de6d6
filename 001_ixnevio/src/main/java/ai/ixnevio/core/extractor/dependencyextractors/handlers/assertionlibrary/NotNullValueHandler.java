/*
 * Applies the base assertThat/is rewrite with NOT_NULL, but only when a RESULT parameter exists
 * and its value is not already typed EXCEPTION.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.assertionlibrary;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;

import java.util.List;

/*
assertThat(....method()).is(NotNull value())
 */
public class NotNullValueHandler extends AbstractValueHandler {

    public NotNullValueHandler() {
        super(IxnevioType.NOT_NULL);
    }

    @Override
    public void handleDependency(
            List<InputParameter> fieldInputParameters,
            List<InputParameter> inputParameterList,
            InputParameterExtractorInfo inputParameterExtractorInfo) {
        InputParameter result = inputParameterList.stream()
                .filter(it -> InputParameterType.RESULT.equals(it.getType()))
                .findFirst()
                .orElse(null);
        // Without this guard, a result already set to an expected exception (for example by
        // AssertThrowsHandler) would be turned into NOT_NULL and lose its content.
        if (result != null && result.getValue().getIxnevioType() != IxnevioType.EXCEPTION) {
            super.handleDependency(fieldInputParameters, inputParameterList, inputParameterExtractorInfo);
        }
    }
}
