/*
 * Prepares class-level and per-path data before a test is rendered. It picks the test template and
 * registers the imports of an already saved test. It then decides whether an inject-mocks
 * annotation is needed and turns the fields to mock into class-level mocked variables. Finally it
 * builds one method-level entry per source signature, each holding the data of its ready paths.
 * Every path receives copies of the class-level mocked variables. The order of the paths is stored
 * as counter keys in the output data, which the documentation stage reads later.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.core.enums.TestType;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInfo;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.template.factory.TestTemplateFactory;
import ai.ixnevio.core.generator.util.FieldUtil;
import ai.ixnevio.core.generator.variables.ClassInfo;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.generator.variables.MockedVariable;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.ListUtils;

public class TestPreparationStage implements TestStageProcessor {
    @Override
    public void execute(TestGenerationData inputData, TestOutputData outputData, AbstractTestRenderer abstractTestRenderer) {
        // The template must be set before prepare, because prepare reads
        // isNecessaryMockAnnotationForFieldsAtClassLevel from it.
        loadTemplate(inputData);
        loadExistingImports(inputData, outputData);
        prepare(inputData, outputData);
    }

    private void loadExistingImports(TestGenerationData inputData, TestOutputData outputData) {
        // Without a saved test unit there are no imports to reuse, so the step does nothing.
        if (inputData.getAlreadySavedTestCompilationUnit() != null) {
            CompilationUnit alreadySavedTestCompilationUnit = inputData.getAlreadySavedTestCompilationUnit();
            alreadySavedTestCompilationUnit.getImports().forEach(i-> ClassInfo.getOrAddClassInUse(i.getNameAsString(), outputData));
        }
    }

    /**
     * FieldUtil derives the fields from all methods, and they are appended to the class-level list
     * rather than replacing it. Each field gets a mocked variable named after it with "Mock"
     * added, typed and identified by its value's type and uuid. For example, a field "repo"
     * becomes "repoMock".
     */
    private void loadFieldsToMock(TestGenerationData testGenerationData, boolean necessaryMockAnnotationForFieldsAtClassLevel) {
        List<InputParameter> fieldsToMock= FieldUtil.getFieldsToMock(testGenerationData.getClassLevelGenerationData().getParameters().getMethods());
        testGenerationData.getClassLevelGenerationData().getFieldsToMock().addAll(fieldsToMock);
        testGenerationData.getClassLevelGenerationData().setNecessaryMockAnnotationForFieldsAtClassLevel(necessaryMockAnnotationForFieldsAtClassLevel);
        fieldsToMock.forEach(f -> {
            MockedVariable mockedVariable = GeneratorVariableHandlerUtil.createMockedVariable(f.getValue().getValueType(),
                    f.getName() + "Mock", f.getValue().getUuid(), false, false);
            testGenerationData.getClassLevelGenerationData().getMockedVariables().add(mockedVariable);
        });
    }

    /**
     * The flag is true only when some path of some method has a constructor parameter whose object
     * content holds at least one MOCK-typed property. For example, a constructor object with
     * properties {repo: MOCK} sets it. A null method list counts as empty.
     */
    private void checkIfInjectMocksIsNecessary(TestGenerationData testGenerationData) {
        List<MethodInputParameters> methods = testGenerationData.getClassLevelGenerationData().getParameters().getMethods();
        boolean hasAnyTargetWithFieldNotPassedInConstructor = ListUtils.emptyIfNull(methods).stream()
                .anyMatch(
                m -> m.getPaths().stream()
                        .anyMatch(
                                p -> {
                                    InputParameter constructorParameter = p.findConstructorParameter();
                                    // A path without a constructor parameter never sets the flag.
                                    if (constructorParameter == null) {
                                        return false;
                                    }
                                    Content content = constructorParameter.getValue().getContent();
                                    if (content instanceof ObjectContent objectContent) {
                                        return objectContent.getPropertiesMap().entrySet().stream()
                                                .anyMatch(
                                                    e -> e.getValue().getIxnevioType() == IxnevioType.MOCK
                                                );
                                    }
                                    // Content that is not ObjectContent has no properties to
                                    // inspect, so it never counts.
                                    return false;
                                }
                        )
        );
        testGenerationData.getClassLevelGenerationData().setNeedInjectMockAnnotation(hasAnyTargetWithFieldNotPassedInConstructor);
    }

    private void loadTemplate(TestGenerationData testGenerationData) {
        // Only the INTEGRATION_TEST type makes the factory build an integration template from the
        // class's unit test library template.
        boolean isIntegrationTest = testGenerationData.getClassLevelGenerationData().getTestType() == TestType.INTEGRATION_TEST;
        testGenerationData.getClassLevelGenerationData().getClassMetaData().setTemplate(
                new TestTemplateFactory().create(testGenerationData.getClassLevelGenerationData().getClassMetaData().getUnitTestLibraryTemplate(),
                        isIntegrationTest));
    }

    public void prepare(TestGenerationData testGenerationData, TestOutputData outputData) {
        // The inject-mocks flag and the fields to mock are set even when the early return below
        // follows. Fields are loaded after the template flag is read.
        checkIfInjectMocksIsNecessary(testGenerationData);
        boolean necessaryMockAnnotationForFieldsAtClassLevel = testGenerationData.getClassLevelGenerationData()
                .getClassMetaData().getTemplate().isNecessaryMockAnnotationForFieldsAtClassLevel();
        loadFieldsToMock(testGenerationData, necessaryMockAnnotationForFieldsAtClassLevel);
        // Returning here leaves the order of paths untouched, so no path data is built.
        if (testGenerationData.getClassLevelGenerationData().getParameters().getMethods().isEmpty()) {
            // No methods to generate tests for
            return;
        }
        loadClassDataForTestGeneration(testGenerationData, outputData);
    }

    private void loadClassDataForTestGeneration(TestGenerationData testGenerationData, TestOutputData outputData) {
        // The map is replaced on every call, and the counter starts at zero. Keys therefore run
        // 0..n-1 in visit order. For example, method A with two ready paths and method B with one
        // give 0:A's first, 1:A's second, 2:B's path.
        outputData.setOrderOfPaths(new HashMap<>());
        AtomicInteger count = new AtomicInteger();
        testGenerationData.getClassLevelGenerationData().getParameters().getMethods().forEach(
                method -> {
                    // A path is dropped only when its readiness reports isFalse; any other
                    // readiness keeps it.
                    method.getPaths().stream().filter(path -> !path.ready().isFalse()).forEach(path -> {
                        // Internal methods are mocked when the path has at least one INTERNAL
                        // parameter.
                        boolean willMockInternalMethods = !path.findByType(InputParameterType.INTERNAL).isEmpty();
                        MethodInfo methodInfo = method.getMethod();
                        // Metadata is looked up for each kept path. A missing entry throws and
                        // stops the whole stage.
                        MethodMetadata methodMetadata = getMethodMetadata(outputData.getClassBeingTest(), methodInfo);
                        processPath(testGenerationData, outputData, count, path, willMockInternalMethods, methodInfo,
                                methodMetadata);
                    });
                });
    }

    MethodMetadata getMethodMetadata(String classBeingTest, MethodInfo methodInfo) {
        // The lookup goes through the shared cache, keyed by class, method name and parameter
        // types, with the flag passed as false.
        MethodMetadata methodMetadata = MethodMetadataExtractorCache.getInstance().getMethodMetadata(
                classBeingTest, methodInfo.getName(), methodInfo.getParametersTypes(), false
        );
        if (methodMetadata == null) {
            throw new IxnevioException("Method with signature " + methodInfo.getSourceCodeSignature()
                    + " not found in class " + classBeingTest);
        }
        return methodMetadata;
    }

    /**
     * Both the path name and the identifier come from the test path name, and the path starts
     * uncommented. Paths with the same source signature are grouped under one method-level entry,
     * which is created on first sight.
     */
    private static void processPath(TestGenerationData testGenerationData, TestOutputData outputData, AtomicInteger count,
                                    PathInputParameters path, boolean willMockInternalMethods, MethodInfo methodInfo, MethodMetadata methodMetadata) {
        PathInputLevelGenerationData pathInputLevelGenerationData = PathInputLevelGenerationData.builder()
                .pathName(path.getTestPathName())
                .pathIdentifier(path.getTestPathName())
                .input(path)
                .willMockInternalMethods(willMockInternalMethods)
                .methodReturnType(methodInfo.getReturnType())
                .commented(false)
                .build();
        PathOutputData pathOutputData = outputData.getOrNewPathOutputData(path);
        // Each path gets its own list additions, so changes per path do not touch the class-level
        // mocked list.
        GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData).addAll(copyMockVariables(testGenerationData));
        // getAndIncrement returns the current count and then advances it, so the first path gets
        // key 0.
        outputData.getOrderOfPaths().put(count.getAndIncrement(), path.getTestPathName());
        Optional<MethodLevelGenerationData> first = testGenerationData.getClassLevelGenerationData().getMethodLevelGenerationData().stream()
                .filter(methodLevelGenerationData -> methodLevelGenerationData.getSignature().equals(methodInfo.getSourceCodeSignature()))
                .findFirst();
        // On first sight of a signature, null lists become empty lists and a null return type
        // becomes "".
        if (first.isEmpty()) {
            MethodLevelGenerationData methodLevelGenerationData = MethodLevelGenerationData.builder()
                    .name(methodInfo.getName())
                    .signature(methodInfo.getSourceCodeSignature())
                    .returnType(methodInfo.getReturnType() != null ? methodInfo.getReturnType() : "")
                    .genericReturnType(methodInfo.getGenericReturnType())
                    .throwsExceptions(ListUtils.emptyIfNull(methodInfo.getThrowsExceptions()))
                    .methodParameters(ListUtils.emptyIfNull(methodMetadata.getParameters()))
                    .methodHasOverloadedMethod(isHasOverloadedMethod(outputData, methodInfo, methodMetadata))
                    .methodAnnotations(ListUtils.emptyIfNull(methodMetadata.getMethodAnnotations()))
                    .pathInputLevelGenerationData(new ArrayList<>())
                    .build();
            methodLevelGenerationData.getPathInputLevelGenerationData().add(pathInputLevelGenerationData);
            testGenerationData.getClassLevelGenerationData().getMethodLevelGenerationData().add(methodLevelGenerationData);
        } else {
            MethodLevelGenerationData methodLevelGenerationData = first.get();
            methodLevelGenerationData.getPathInputLevelGenerationData().add(pathInputLevelGenerationData);
        }
    }

    /**
     * Only non-abstract methods with the same name and parameter count are compared. For example,
     * foo(int) and foo(String) give a list of two with differing types, which yields true, while
     * foo(int, int) is never in the list. A list of exactly one means no overload. An empty list
     * also yields false, because anyMatch finds nothing.
     */
    static boolean isHasOverloadedMethod(TestOutputData outputData, MethodInfo methodInfo, MethodMetadata methodMetadata) {
        List<MethodMetadata> listMethods = MethodMetadataExtractorCache.getInstance().getMethodMetadataNotAbstract(
                outputData.getClassBeingTest(), methodInfo.getName(), methodInfo.getParametersTypes().size());
        if (listMethods.size() == 1) {
            return false;
        }
        return listMethods.stream().anyMatch(method -> !methodMetadata.getParametersTypes().equals(method.getParametersTypes()));
    }

    private static List<GeneratorVariable> copyMockVariables(TestGenerationData testGenerationData) {
        // A new list holds each variable's copy() result, so the class-level list itself is never
        // shared with a path.
        List<GeneratorVariable> generatorVariablesCopy = new ArrayList<>();
        testGenerationData.getClassLevelGenerationData().getMockedVariables().forEach(generatorVariable ->
                generatorVariablesCopy.add(generatorVariable.copy())
        );
        return generatorVariablesCopy;
    }
}
