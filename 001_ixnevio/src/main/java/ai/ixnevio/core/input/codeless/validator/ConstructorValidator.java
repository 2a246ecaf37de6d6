package ai.ixnevio.core.input.codeless.validator;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.asm.util.SignatureUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConstructorValidator implements ConformanceValidatorBase {

    /**
     * Validate constructor signatures in method input parameters against a given class and collect any errors found.
     *
     * @param methods The list of method input parameters to validate.
     * @param className The name of the class to validate against.
     * @param errors The list to collect any validation errors.
     */
    @Override
    public void validate(List<MethodInputParameters> methods, String className, List<String> errors) {
        MethodMetadataExtractorCache methodMetadataExtractorCache = MethodMetadataExtractorCache.getInstance();
        // For each method, collects the paths whose constructor signature cannot be resolved in
        // className. Paths without a constructor signature are skipped.
        Map<MethodInputParameters, List<PathInputParameters>> pathsHavingInvalidConstructor = methods.stream()
                .map(mip -> Map.entry(mip, mip.getPaths().stream().filter(it -> {
                    if (it.getConstructorSignature() == null) {
                        return false;
                    }
                    List<String> argumentTypes = SignatureUtil.extractArgumentTypesWithoutGeneric(it.getConstructorSignature());
                    String methodName = SignatureUtil.extractMethodNameFromConstructorSignature(it.getConstructorSignature());
                    // Generic arguments are stripped from the types before lookup, and inherited
                    // parameter types are accepted.
                    return methodMetadataExtractorCache.getMethodMetadataAllowingInheritedParamTypes(className, methodName, argumentTypes) == null;
                }).toList()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Map iteration order is unspecified, so errors may not follow the order of the input
        // methods.
        pathsHavingInvalidConstructor.forEach((mip, pipList) ->
                pipList.forEach(pip -> errors.add("Constructor Signature(" + pip.getConstructorSignature()
                        + ") is not found for path(" + pip.getTestPathName() +
                        ") in class(" + ClassUtil.extractClassName(className) + ")")));
    }

}
