/*
 * Handles a relative-order containment assertion on two paths. If the dependency at the cursor is
 * an assertThat on the RESULT value, and the handled call's first argument suggests
 * MethodReturnContentFromValue content, then the result's value is replaced with a copy of that
 * content's local variable value, and the method returns. Otherwise, including when the first path
 * matched but its content did not, the method needs an INPUT parameter holding a COLLECTION. It
 * also needs an assertThat whose first argument is a COLLECTION. When both hold, it appends a
 * STATE_VERIFICATION_PARAMETER built from the same local variable value. That parameter is linked
 * to the assertThat argument's uuid. The dependency cursor is never moved.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.assertionlibrary;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ContainsInRelativeOrderHandler implements DependencyExtractorHandler {
    /**
     * Static call being handled; its first argument carries the suggested content read on both
     * paths.
     */
    private final StaticCallDependency staticCallDependency;

    @Override
    public void handleDependency(
            List<InputParameter> fieldInputParameters,
            List<InputParameter> inputParameterList,
            InputParameterExtractorInfo inputParameterExtractorInfo) {
        InputParameter result = inputParameterList.stream()
                .filter(it -> it.getType() == InputParameterType.RESULT)
                .findFirst()
                .orElse(null);
        // Only peeked, never consumed, so the next handler sees the same dependency.
        Dependency dependency = inputParameterExtractorInfo.peekDependency();
        // The result must exist, and its uuid must equal the uuid of assertThat's first argument.
        // That way only an assertion on the returned value takes this path.
        if (result != null
                && dependency instanceof StaticCallDependency staticDependency
                && staticDependency.getMethod().getName().equals("assertThat")
                && staticDependency.getMethod().getParameters().get(0).getValue().getUuid().equals(result.getValue().getUuid())) {
            Content content = staticCallDependency.getMethod().getParameters().get(0).getValue().getSuggestedContent();
            if (content instanceof MethodReturnContentFromValue methodReturnContent) {
                Value newResultValue = methodReturnContent.getLocalVariableValue().copy();
                result.setValue(newResultValue);
                // Returning here skips the state-verification path, so a single assertion adds at
                // most one of the two effects.
                return;
            }
        }

        // Looks for the first INPUT parameter whose value is a COLLECTION. If there is none, the
        // second path is skipped entirely.
        InputParameter inputParameter = inputParameterList.stream()
                .filter(it -> it.getType() == InputParameterType.INPUT)
                .filter(it -> it.getValue().getIxnevioType() == IxnevioType.COLLECTION)
                .findFirst()
                .orElse(null);

        // Here the assertThat argument only has to be a COLLECTION. Its uuid is not compared with
        // any input parameter.
        if (inputParameter != null
                && dependency instanceof StaticCallDependency staticDependency
                && staticDependency.getMethod().getName().equals("assertThat")
                && staticDependency.getMethod().getParameters().get(0).getValue().getIxnevioType() == IxnevioType.COLLECTION) {
            Content content = staticCallDependency.getMethod().getParameters().get(0).getValue().getSuggestedContent();
            if (content instanceof MethodReturnContentFromValue methodReturnContent) {
                Value value = methodReturnContent.getLocalVariableValue().copy();
                // The new parameter is named "stateVerification". It has no exercised method and
                // an empty list. Its value gets a uuid if it lacked one, and it keeps the
                // assertThat argument's uuid as its reference.
                InputParameter stateVerificationParameter = new InputParameter(InputParameterType.STATE_VERIFICATION_PARAMETER,
                        "stateVerification", null, List.of(),
                        inputParameterExtractorInfo.fillUuidIfNull(value),
                        staticDependency.getMethod().getParameters().get(0).getValue().getUuid(), null);
                inputParameterList.add(stateVerificationParameter);
            }
        }
    }
}
