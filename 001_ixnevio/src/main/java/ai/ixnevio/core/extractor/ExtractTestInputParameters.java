/*
 * Turns a parsed test class into input parameters for generated JUnit tests by walking each of its
 * methods and handing each kept method to a fresh MethodInputParameterCreator. A method is dropped
 * when its annotations include a disable annotation or a before/after hook annotation. Annotations
 * come from the shared MethodMetadataExtractorCache, looked up by the test class's full name, so
 * the result depends on what that cache holds for the class.
 */
package ai.ixnevio.core.extractor;

import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TargetClass;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.parser.asm.metadata.ClassMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.parser.model.Annotation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.test.commons.constants.TestingLibraryConstants;

import java.util.ArrayList;
import java.util.List;

public class ExtractTestInputParameters {
    /**
     * Builds TestInputParameters that can be later used to build JUnit tests.
     */
    public TestInputParameters getInputParametersForTest(final ClassModel testClassModel,
                                                         final ClassModel sourceClassModel,
                                                         TargetClass targetClass) {
        final List<MethodInputParameters> methodInputParameters = new ArrayList<>();
        for (final MethodWithPaths method : testClassModel.getMethods()) {
            // Annotations are matched by method name only, so overloads sharing a name pool their
            // annotations, and one disabled overload excludes every method of that name.
            List<Annotation> methodAnnotations = getMethodAnnotations(testClassModel.getFullClassName(), method.getInfo().getName());
            // Test methods annotated with following annotations are currently ignored:
            // @Disabled and @BeforeEach, @Before, @AfterEach, @After etc.
            boolean testMethodConsidered = methodAnnotations.stream().noneMatch(
                    it -> TestingLibraryConstants.DISABLE_ANNOTATION_CONSTANTS.contains(it.getFullClassName())
                            || TestingLibraryConstants.BEFORE_AFTER_TEST_ANNOTATIONS.contains(it.getFullClassName()));

            if (testMethodConsidered) {
                // A new creator is built for each method, and its result is added even when it is
                // null, which happens when no path yields a method under test.
                MethodInputParameters methodInputParameter = new MethodInputParameterCreator(testClassModel, sourceClassModel)
                        .getPathInputParameters(method);
                methodInputParameters.add(methodInputParameter);
            }
        }
        return new TestInputParameters(targetClass, methodInputParameters);
    }

    private List<Annotation> getMethodAnnotations(String testClassCanonicalName, String methodName) {
        ClassMetadata testClassMetadata = MethodMetadataExtractorCache.getInstance().getClassMetadata(testClassCanonicalName);
        // Collects the annotations of every metadata method whose name equals methodName, so an
        // unmatched name yields an empty list and the method passes the filter.
        return testClassMetadata.getMethods()
               .stream()
               .filter(it -> it.getName().equals(methodName))
               .flatMap(it -> it.getMethodAnnotations().stream()).toList();
    }
}
