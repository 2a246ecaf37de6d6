/*
 * Rewrites the recorded result of the method under test when the test checks it with an "is" call
 * that follows an "assertThat" call whose first argument is that result. The type written into the
 * result comes from the subclass through the constructor. The handler reads the dependency at the
 * cursor and the one at offset 1 from the shared extractor info. On a match it passes 2 to
 * seekDependency, one step for each dependency it checked.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.assertionlibrary;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;

import lombok.RequiredArgsConstructor;

/*
assertThat(....method()).is(....value())
 */
@RequiredArgsConstructor
public abstract class AbstractValueHandler implements DependencyExtractorHandler {
    /**
     * Type written into a matched result. For example, NOT_NULL comes from NotNullValueHandler and
     * NULL from NullValueHandler.
     */
    private final IxnevioType ixnevioType;

    @Override
    public void handleDependency(
            List<InputParameter> fieldInputParameters,
            List<InputParameter> inputParameterList,
            InputParameterExtractorInfo inputParameterExtractorInfo) {
        Dependency dependency = inputParameterExtractorInfo.peekDependency();
        Dependency assertThat = inputParameterExtractorInfo.peekDependency(1);
        // Takes the first RESULT parameter, or null if there is none. The condition below checks
        // for null before it reads the result's uuid.
        InputParameter result = inputParameterList.stream()
                .filter(it -> InputParameterType.RESULT.equals(it.getType()))
                .findFirst()
                .orElse(null);
        // The uuid comparison ties the assertThat argument to this particular result value. The
        // assertThat call must have at least one parameter for get(0) to succeed.
        if (dependency instanceof StaticCallDependency staticDependency
                && "is".equals(staticDependency.getMethod().getName())
                && assertThat instanceof StaticCallDependency assertThatDependency
                && "assertThat".equals(assertThatDependency.getMethod().getName())
                && result != null
                && assertThatDependency.getMethod().getParameters().get(0).getValue().getUuid().equals(result.getValue().getUuid())) {
            Value resultValue = result.getValue();
            resultValue.setIxnevioType(ixnevioType);
            // Both contents are cleared so the result is described only by the ixnevio type set
            // above.
            resultValue.setSuggestedContent(null);
            resultValue.setContent(null);
            inputParameterExtractorInfo.seekDependency(2);
        }
    }
}
