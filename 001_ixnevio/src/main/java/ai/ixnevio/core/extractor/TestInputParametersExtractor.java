/*
 * Builds the input parameters for an existing test class by reading its test methods. For each
 * method, the annotations are looked up in the cached class metadata. Methods with a before/after
 * lifecycle annotation are skipped. The rest go to MethodInputParameterExtractor, along with a
 * flag saying whether a disable annotation is present. Results that share a source-code signature
 * are merged by appending their paths to the first entry, so the output holds one entry per
 * signature, in first-seen order.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.parser.asm.metadata.ClassMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.model.Annotation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.test.commons.constants.TestingLibraryConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestInputParametersExtractor {

    public TestInputParameters extractInputParametersFromTest(ClassModel testClassModel, ClassModel sourceClassModel, TargetClass targetClass) {
        List<MethodInputParameters> methodInputParameters = new ArrayList<>();
        // The map and the list hold the same MethodInputParameters objects, so paths appended
        // through the map also show up in the returned list.
        Map<String, MethodInputParameters> methodMap = new HashMap<>();
        for (MethodWithPaths method : testClassModel.getMethods()) {
            List<Annotation> methodAnnotations = getMethodAnnotations(testClassModel.getFullClassName(), method.getInfo().getName());
            boolean isDisabledMethod = methodAnnotations.stream()
                    .anyMatch(it -> TestingLibraryConstants.DISABLE_ANNOTATION_CONSTANTS.contains(it.getFullClassName()));
            boolean isNotMethodToIgnore = methodAnnotations.stream()
                    .noneMatch(it -> TestingLibraryConstants.BEFORE_AFTER_TEST_ANNOTATIONS.contains(it.getFullClassName()));
            if (isNotMethodToIgnore) {
                MethodInputParameters methodInputParameter = new MethodInputParameterExtractor(testClassModel, sourceClassModel)
                        .extract(method, isDisabledMethod);
                // A null result means nothing was extracted for this test method; it is skipped
                // before its signature is recorded, so a later method with that signature becomes
                // the first entry.
                if (methodInputParameter == null) {
                    continue;
                }
                List<PathInputParameters> newPathInputParameters = methodInputParameter.getPaths();
                String methodSignature = methodInputParameter.getMethod().getSourceCodeSignature();
                if (methodMap.containsKey(methodSignature)) {
                    // Later duplicates contribute only their paths; their own method info is
                    // dropped, and addAll requires the first entry's paths list to be modifiable.
                    methodMap.get(methodSignature).getPaths().addAll(newPathInputParameters);
                } else {
                    methodMap.put(methodSignature, methodInputParameter);
                    methodInputParameters.add(methodInputParameter);
                }
            }
        }

        return new TestInputParameters(targetClass, methodInputParameters);
    }

    /**
     * Annotations are collected from every metadata method with this name, so overloads that share
     * a name pool their annotations. A name with no match yields an empty list, which makes the
     * method count as enabled and not ignored.
     */
    private List<Annotation> getMethodAnnotations(String testClassCanonicalName, String methodName) {
        ClassMetadata testClassMetadata = MethodMetadataExtractorCache.getInstance().getClassMetadata(testClassCanonicalName);

        return testClassMetadata.getMethods().stream()
                .filter(it -> it.getName().equals(methodName))
                .flatMap(it -> it.getMethodAnnotations().stream())
                .toList();
    }


}
