package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;

import com.google.inject.Inject;

import java.util.List;

public class MockExpressionValidator implements InputParameterValidator {

    @Inject
    private MethodValidator methodValidator;

    /**
     * Applies the validation to the input parameter and exercised methods
     *
     * @param inputParameter The input parameter containing method-exercised information.
     * @return True if the input parameter has a mock value and an exercised method; otherwise, false.
     */
    @Override
    public boolean apply(InputParameter inputParameter) {
        // Only MOCK values with an exercised method qualify; these null checks make the
        // dereferences in validate sound.
        return inputParameter.getValue() != null && inputParameter.getValue().getIxnevioType() == IxnevioType.MOCK &&
                inputParameter.getMethodExercised() != null;
    }

    /**
     * Validates whether the data used to configure dynamic method mocking in tests exist in the target project.
     *
     * @param className The name of the class containing the method being mocked.
     * @param testPathName The name of the test path being validated.
     * @param inputParameter The input parameter containing method-exercised information.
     * @param errors The list to store any validation errors.
     */
    @Override
    public void validate(String className, String testPathName, InputParameter inputParameter, List<String> errors) {
        // The mocked value's type is the receiver. The exercised method's return value only feeds
        // the error message.
        Value typeCalled = inputParameter.getValue();
        MethodExercised methodExercised = inputParameter.getMethodExercised();
        Value returnedValue = methodExercised.getReturnValue();
        List<String> parameterTypes = methodExercised.getParametersTypes();
        String methodName = methodExercised.getName();
        String typeCalledValueType = typeCalled.getValueType();

        methodValidator.validateMethod(className, testPathName, errors, returnedValue, typeCalledValueType, methodName, parameterTypes);
    }
}
