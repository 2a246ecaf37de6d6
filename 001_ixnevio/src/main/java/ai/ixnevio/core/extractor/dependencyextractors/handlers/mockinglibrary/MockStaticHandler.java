/*
 * Registers a statically mocked class as a STATIC input parameter. It also records, when
 * applicable, that the class was mocked to call real methods. The parameter's MOCK value is typed
 * with the generic type of the call's expected return. The same name serves as the parameter name
 * and the value uuid.
 */
package ai.ixnevio.core.extractor.dependencyextractors.handlers.mockinglibrary;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.InputParameterExtractorInfo;
import ai.ixnevio.core.extractor.dependencyextractors.handlers.DependencyExtractorHandler;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.model.ParameterInfo;
import ai.ixnevio.core.parser.model.dependency.StaticCallDependency;

import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.mockito.Answers;

@AllArgsConstructor
public class MockStaticHandler implements DependencyExtractorHandler {

    private final StaticCallDependency staticCallDependency;

    @Override
    public void handleDependency(List<InputParameter> fieldInputParameters, List<InputParameter> inputParameterList, InputParameterExtractorInfo inputParameterExtractorInfo) {
        // The name is ClassUtil.extractClassName of the generic return type with .class appended,
        // and it is also the parameter's name.
        String targetClass = ClassUtil.extractClassName(staticCallDependency.getValueExpectedToBeReturned().getGenericValueType()) + ".class";
        Value value = new Value(IxnevioType.MOCK, staticCallDependency.getValueExpectedToBeReturned().getGenericValueType());
        value.setUuid(targetClass);

        InputParameter inputParameter = new InputParameter(InputParameterType.STATIC, targetClass,
                null, List.of(), value, null, null);

        // The STATIC parameter is added on every call, whether or not the real-methods check below
        // applies.
        inputParameterList.add(inputParameter);

        // The real-methods check runs only for a call with exactly two parameters.
        if (staticCallDependency.getMethod() != null
                && CollectionUtils.isNotEmpty(staticCallDependency.getMethod().getParameters())
                && staticCallDependency.getMethod().getParameters().size() == 2) {
            ParameterInfo callsRealMethod = staticCallDependency.getMethod().getParameters().get(1);
            // remember classes mocked statically with Answers.CALLS_REAL_METHODS
            Value staticClassValue = staticCallDependency.getMethod().getParameters().get(0).getValue();
            // The second argument counts when its variable name equals the name of
            // Answers.CALLS_REAL_METHODS. The first argument must be a CLASS value, and its
            // content string is what gets recorded.
            if (Answers.CALLS_REAL_METHODS.name().equals(callsRealMethod.getVariableName()) &&
                    staticClassValue.getIxnevioType() == IxnevioType.CLASS) {
                // The class is added to a collection shared through the extractor info, so later
                // handlers working on the same info can see it.
                inputParameterExtractorInfo.getMockedStaticClassesWithCallRealMethods().add(staticClassValue.getContentValueToString());
            }
        }

    }

}
