package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import com.google.inject.Singleton;

import java.util.List;

@Singleton
public class MethodValidator {

    /**
     * Validates whether a method exists in a class and collects any validation errors.
     *
     * @param className               The name of the class to validate against.
     * @param testPathName            The name of the test path being validated.
     * @param errors                   A list to store any validation errors.
     * @param valueReturned           The value returned by the method.
     * @param typeCalledValueType      The type of the object on which the method is called.
     * @param methodName               The name of the method to validate.
     * @param parameterTypes           A list of parameter types of the method.
     */
    public void validateMethod(String className, String testPathName, List<String> errors,
                               Value valueReturned, String typeCalledValueType, String methodName, List<String> parameterTypes) {
        MethodMetadataExtractorCache methodMetadataExtractorCache = MethodMetadataExtractorCache.getInstance();

        // Inherited parameter types are accepted. Only a failed lookup adds an error.
        if (methodMetadataExtractorCache.getMethodMetadataAllowingInheritedParamTypes(typeCalledValueType, methodName, parameterTypes) == null) {
            // Full names are used for the lookup. They are shortened with
            // ClassUtil.extractClassName only for the message.
            List<String> simpleParameterTypes = parameterTypes.stream().map(ClassUtil::extractClassName).toList();
            String signature = ClassUtil.extractClassName(typeCalledValueType) + "." +
                    SignatureUtil.buildMethodSignature(methodName, simpleParameterTypes, ClassUtil.extractClassName(valueReturned.getValueType()),
                            ClassUtil.extractClassName(valueReturned.getGenericValueType()));

            errors.add("Method '" + signature + "' not found for path " + testPathName + " in class " + ClassUtil.extractClassName(className));
        }
    }
}
