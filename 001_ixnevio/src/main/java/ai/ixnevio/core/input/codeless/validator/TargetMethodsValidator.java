package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import java.util.List;

public class TargetMethodsValidator implements ConformanceValidatorBase {

    /**
     * Validate method metadata in method input parameters against a given class and collect any errors found.
     *
     * @param methods   The list of method input parameters to validate.
     * @param className The name of the class to validate against.
     * @param errors    The list to collect any validation errors.
     */
    @Override
    public void validate(List<MethodInputParameters> methods, String className, List<String> errors) {
        MethodMetadataExtractorCache methodMetadataExtractorCache = MethodMetadataExtractorCache.getInstance();
        // Checks the method under test itself for each entry. The lookup is made in className and
        // accepts inherited parameter types.
        List<MethodInfo> methodInfoList = methods.stream().map(MethodInputParameters::getMethod).toList();
        methodInfoList.forEach(methodInfo -> {
            List<String> argumentTypes = methodInfo.getParametersTypes();
            String methodName = methodInfo.getName();
            if (methodMetadataExtractorCache.getMethodMetadataAllowingInheritedParamTypes(className, methodName, argumentTypes) == null) {
                // The message uses the full types from MethodInfo, not the shortened names
                // MethodValidator uses.
                String signature = SignatureUtil.buildMethodSignature(methodInfo.getName(), methodInfo.getParametersTypes(),
                        methodInfo.getReturnType(), methodInfo.getGenericReturnType());
                errors.add("Method '" + signature + "' not found: Corresponding tests needs to be deleted");
            }
        });

    }
}
