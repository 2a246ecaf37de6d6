/*
 * Stateless helpers the extractors share. They classify a path's receiver as a constructor or a
 * static factory method, derive a deterministic uuid from a test method name, and convert parsed
 * method call info into the MethodInfo and parameter records stored with the extracted inputs.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInfoParameter;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.ParameterInfo;

import java.util.List;
import java.util.UUID;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TestInputsExtractorUtil {

    /**
     * A matched call whose return type equals the class name is treated as a static factory, for
     * example a method of Foo returning Foo. A null call or any other return type gives
     * CONSTRUCTOR.
     */
    public static InputParameterType getInputParameterTypeForConstructor(MethodCallInfo pathConstructor, String className){
        if(pathConstructor!= null && pathConstructor.getReturnType().equals(className)){
            return InputParameterType.STATIC_FACTORY_METHOD;
        }
        return InputParameterType.CONSTRUCTOR;
    }

    public static boolean isInputParameterConstructorType(InputParameter inputParameter){
        return inputParameter.getType() == InputParameterType.CONSTRUCTOR || inputParameter.getType() == InputParameterType.STATIC_FACTORY_METHOD;
    }

    /**
     * nameUUIDFromBytes gives a name-based UUID, so the same method name always yields the same
     * uuid. getBytes uses the platform default charset.
     */
    public static String createUuid(String testMethodName) {
        return UUID.nameUUIDFromBytes(testMethodName.getBytes()).toString();
    }

    public static MethodInfo createMethodInfo(MethodCallInfo info, String instructionFingerPrint) {
        return new MethodInfo(info.getName(), info.getSourceCodeSignature(), info.getReturnType(), info.getGenericReturnType(), info.getThrowsExceptions(), createMethodInfoParameters(info.getParameters()), instructionFingerPrint);
    }

    public static List<MethodInfoParameter> createMethodInfoParameters(List<ParameterInfo> parameters) {
        // Each parameter's type and generic type are read from its value, not declared separately.
        return parameters.stream().map(p -> new MethodInfoParameter(p.getName(), p.getValue().getValueType(), p.getValue().getGenericValueType())).toList();
    }
}
