/*
 * Turns the result parameter into the exception that an assertThrows-style static call expects. It
 * copies the value the static call is expected to return, marks the copy as EXCEPTION, and fills
 * in its uuid if it is missing. That value then becomes the result. If the value is built as a new
 * instance with a parameter named "cause", that cause is then linked to the return value of the
 * first input parameter whose exercised method returns an EXCEPTION-typed value. Nothing changes
 * when the list has no RESULT parameter, and the dependency cursor is never moved.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.assertionlibrary;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AssertThrowsHandler implements DependencyExtractorHandler {
    /**
     * Static call whose expected returned value describes the exception that should be thrown.
     */
    private final StaticCallDependency staticCallDependency;

    @Override
    public void handleDependency(
            List<InputParameter> fieldInputParameters,
            List<InputParameter> inputParameterList,
            InputParameterExtractorInfo inputParameterExtractorInfo) {
        inputParameterList.stream()
                .filter(it -> InputParameterType.RESULT.equals(it.getType()))
                .findFirst()
                .ifPresent(
                        inputParameterResult -> {
                            Value value = staticCallDependency.getValueExpectedToBeReturned().copy();
                            value.setIxnevioType(IxnevioType.EXCEPTION);
                            inputParameterResult.setValue(inputParameterExtractorInfo.fillUuidIfNull(value));
                            // Runs after the result is set, on the same value object that was
                            // handed to fillUuidIfNull.
                            adjustCauseIfNecessary(value, inputParameterList);
                        });
    }

    /**
     * Acts only when the content is a NewInstanceContent that has a parameter named exactly
     * "cause". In every other case it does nothing.
     */
    private void adjustCauseIfNecessary(Value value, List<InputParameter> inputParameterList) {
        if (value.getContent() instanceof NewInstanceContent newInstanceContent) {
            ParameterExercised parameterExercised = newInstanceContent.getParameters().stream()
                    .filter(p -> Objects.equals(p.getName(), "cause"))
                    .findFirst()
                    .orElse(null);
            if (parameterExercised != null) {
                Value causeValue = parameterExercised.getValue();
                // Parameters without an exercised method are filtered out first, so their return
                // value is never read. Only the first match is passed to causeValue.copy.
                inputParameterList.stream()
                        .filter(
                                it ->
                                        it.getMethodExercised() != null
                                                && it.getMethodExercised().getReturnValue().getIxnevioType()
                                                == IxnevioType.EXCEPTION)
                        .findFirst()
                        .ifPresent(
                                inputParameter ->
                                        causeValue.copy(inputParameter.getMethodExercised().getReturnValue()));
            }
        }
    }
}
