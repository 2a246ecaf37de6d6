/*
 * Applies a thenThrow stub whose thrown values arrive as an array. It looks two dependencies back
 * for the external call being stubbed. It then finds the STATIC input parameter whose exercised
 * method matches that call. That method's return value becomes the array's first element, retyped
 * as EXCEPTION. The inherited handleDependency is a no-op, so this happens only through
 * handleThenThrow.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.DependencyExtractorsUtil;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.dependency.Dependency;
import ai.ixnevio.core.parser.model.dependency.ExternalCallDependency;
import ai.ixnevio.core.parser.model.dependency.TransitiveCallDependency;

import java.util.Collection;
import java.util.List;

public class ThenThrowHandler extends ThenAbstractHandler {

    public ThenThrowHandler(TransitiveCallDependency transitiveCallDependency) {
        super(transitiveCallDependency);
    }

    public void handleThenThrow(List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo, Value returnValue) {
        // We are going 2 levels below
        Dependency dependency = inputParameterExtractorInfo.peekDependency(-2);
        if (!(dependency instanceof ExternalCallDependency externalCallDependency)) {
            return;
        }
        MethodCallInfo methodCallInfo = externalCallDependency.getMethod();
        InputParameter methodCallInputParameter = findMethodCallInputParameter(inputParameterList, methodCallInfo);

        // Return values that are not ARRAY, or that match no STATIC parameter, leave the exercised
        // method untouched.
        if (methodCallInputParameter != null && returnValue.getIxnevioType().equals(IxnevioType.ARRAY)) {
            updateReturnValue(returnValue, methodCallInputParameter);
        }
    }

    /**
     * Scans in list order and returns the first STATIC parameter whose exercised method matches
     * the call by DependencyExtractorsUtil.matchingMethods. Returns null when none matches.
     */
    private InputParameter findMethodCallInputParameter(List<InputParameter> inputParameterList, MethodCallInfo methodCallInfo) {
        for (InputParameter inputParameter : inputParameterList) {
            if (inputParameter.getType().equals(InputParameterType.STATIC)) {
                MethodExercised methodExercised = inputParameter.getMethodExercised();
                if (DependencyExtractorsUtil.matchingMethods(methodCallInfo, methodExercised)) {
                    return inputParameter;
                }
            }
        }
        return null;
    }

    private void updateReturnValue(Value returnValue, InputParameter methodCallField) {
        // Content is preferred, with suggested content as the fallback. Whichever is used must be
        // an ArrayContent.
        ArrayContent arrayContent = (ArrayContent)
                (returnValue.getContent() != null ? returnValue.getContent() : returnValue.getSuggestedContent());

        // Here, we consider the array will have only one value
        // &  that will be an EXCEPTION
        Collection<Value> values = arrayContent.getValues().values();

        // An empty array changes nothing. Otherwise only the first element is used and any others
        // are ignored.
        if (!values.isEmpty()) {
            Value firstValue = values.iterator().next();
            // setting different ixnevioType than of Array (return type)
            firstValue.setIxnevioType(IxnevioType.EXCEPTION);

            // Change the last return value into this array's value
            MethodExercised methodExercised = methodCallField.getMethodExercised();
            // The exercised method's return value is replaced by the retyped element itself.
            methodExercised.setReturnValue(firstValue);
        }
    }

}
