/*
 * Turns the collected input parameters of a class into generation data for each method and each
 * test path. execute builds the test template from the configured unit test library and stores it
 * on the generation config, registers the source class's imports as type references, then runs
 * processMethods. processMethods decides whether mocks are needed, creates mocked variables,
 * groups parameter sets by method signature and path id, adds method and path generation data plus
 * path output data, and numbers the test paths. Mocked variables have to exist before path output
 * data copies them.
 */
package ai.ixnevio.core.generator.stage;

import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.MethodInputParameters;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.renderer.bean.AbstractRenderer;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariables;
import ai.ixnevio.core.generator.variables.MockedVariable;
import ai.ixnevio.core.generator.variables.TypeReference;
import ai.ixnevio.core.generator.util.MockParameterCollector;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.template.factory.TestTemplateFactory;
import ai.ixnevio.core.parser.model.MethodWithPaths;
import ai.ixnevio.core.parser.model.Path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Prepares the input parameters, mocks and path data for the test generation
 */
public class InputParametersStageProcessor implements TestStageProcessor {

    /**
     * Used only to build the TestTemplateFactory in setupTemplateFactory.
     */
    private final ClassLoader classLoader;

    public InputParametersStageProcessor(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * processMethods reads the template that setupTemplateFactory stores on the generation config,
     * so that call must come first.
     */
    @Override
    public void execute(TestGenerationData testGenerationData,
                        TestOutputData testOutputData,
                        AbstractRenderer renderer) {
        // Prepare template first
        setupTemplateFactory(testGenerationData);

        // Register type for imports
        registerImports(testGenerationData, testOutputData);

        // Collect paths information
        processMethods(testGenerationData, testOutputData);
    }

    /**
     * Register any imports found in the source class
     */
    private void registerImports(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // Without a compilation unit no import is registered.
        if (testGenerationData.getCompilationUnit() != null) {
            testGenerationData.getCompilationUnit().getImports().forEach(importDeclaration ->
                    TypeReference.getOrCreate(importDeclaration.getNameAsString(), testOutputData));
        }
    }

    /**
     * Add mock variables based on collected mock dependencies
     */
    private void addMockVariables(TestGenerationData testGenerationData, boolean mockFieldsAtClassLevel) {
        // Mock parameters are gathered from the input parameters of all methods together with the
        // field dependencies of the parsed class.
        List<InputParameter> mocksForParameters = MockParameterCollector.collectMockParameters(
                testGenerationData.getClassGenerationData().getInputParameters().getMethods(),
                testGenerationData.getClassGenerationData().getParsedClass().getFieldsDependencies());

        // The list is appended to, not replaced, and the class-level flag passed in is stored on
        // the class data for later stages.
        testGenerationData.getClassGenerationData().getMockParameters().addAll(mocksForParameters);
        testGenerationData.getClassGenerationData().setMockFieldsAtClassLevel(mockFieldsAtClassLevel);

        mocksForParameters.forEach(inputParameter -> {
            // Each mock parameter becomes a mocked variable named after the parameter plus "Mock",
            // so a parameter named repository gives repositoryMock, carrying the value's type and
            // UUID.
            MockedVariable mockedVariable = GeneratorVariables.createMockedVariable(
                    inputParameter.getValue().getValueType(),
                    inputParameter.getName(),
                    inputParameter.getName() + "Mock",
                    inputParameter.getValue().getUuid(),
                    false,
                    true
            );
            // The variable is class level when the template demands class-level mock fields, or,
            // even when it does not, when the parameter is an autowired field.
            mockedVariable.setClassLevel(
                    mockFieldsAtClassLevel ||
                            inputParameter.getType() == InputParameterType.FIELD_WITH_AUTOWIRED
            );
            testGenerationData.getClassGenerationData().getMockedVariables().add(mockedVariable);
        });
    }

    /**
     * Check if any path has an autowired field or a mocked constructor property
     */
    private boolean hasMockDependencies(TestGenerationData testGenerationData) {
        // True as soon as any path of any method has an autowired field, or has a constructor
        // parameter with an object property of IxnevioType.MOCK. The result is stored on the class
        // data as well as returned.
        boolean hasMockDependencies = testGenerationData.getClassGenerationData().getInputParameters().getMethods().stream()
                .anyMatch(methodInputParameters -> methodInputParameters.getPaths().stream()
                        .anyMatch(pathParams -> {
                            // A field with autowired annotation needs a mock
                            if (pathParams.hasFieldWithAutowired()) return true;

                            // Find constructor parameter
                            InputParameter constructorParam = pathParams.findConstructorParameter();
                            // A path with neither an autowired field nor a constructor parameter
                            // does not count as needing mocks.
                            if (constructorParam == null) return false;

                            // Check the constructor object's properties for mocks
                            if (constructorParam.getValue().getContent() instanceof ObjectContent objectContent) {
                                // Only a constructor value with ObjectContent is checked; it
                                // counts when any of its properties has the MOCK type, and any
                                // other content type counts as false.
                                return objectContent.getPropertiesMap().entrySet().stream()
                                        .anyMatch(prop -> prop.getValue().getIxnevioType() == IxnevioType.MOCK);
                            }

                            return false;
                        })
                );
        // Stored on the class data even when false, so later readers see the result of the last
        // call.
        testGenerationData.getClassGenerationData().setHasMockDependencies(hasMockDependencies);
        return hasMockDependencies;
    }

    /**
     * Setup template factory and initialize template
     */
    private void setupTemplateFactory(TestGenerationData testGenerationData) {
        TestTemplate testTemplate = new TestTemplateFactory(classLoader)
                .createTemplate(testGenerationData.getClassGenerationData().getGenerationConfig().getUnitTestLibraryTemplate());
        testGenerationData.getClassGenerationData().getGenerationConfig().setTestTemplate(testTemplate);
    }

    /**
     * Main processing logic for methods and their paths
     */
    public void processMethods(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // Called partly for its side effect: it sets the hasMockDependencies flag on the class
        // data.
        boolean hasMockDependencies = hasMockDependencies(testGenerationData);
        // Needs the template set by setupTemplateFactory on the generation config.
        boolean necessaryMockFieldsAtClassLevel = testGenerationData.getClassGenerationData().getGenerationConfig()
                .getTestTemplate().isNecessaryMockFieldsAtClassLevel();

        // Handle mock dependencies
        if (hasMockDependencies || necessaryMockFieldsAtClassLevel) {
            // When neither condition holds, no mocked variable is created, so collectMockVariables
            // later adds nothing to any path output.
            addMockVariables(testGenerationData, necessaryMockFieldsAtClassLevel);
        }

        // With no methods there is nothing to group; mock variables may already have been added
        // above, but no generation data or path number mapping is produced.
        if (testGenerationData.getClassGenerationData().getInputParameters().getMethods().isEmpty()) {
            return;
        }

        // The grouped map is keyed by method signature and then by the path id each parameter set
        // is filed under; numbering uses this same map.
        Map<String, Map<String, List<PathInputParameters>>> methodPathParameters =
                groupParametersByMethod(testGenerationData, testOutputData);
        assignTestPathNames(testGenerationData, testOutputData, methodPathParameters);
    }

    /**
     * Group method parameters by method and path
     */
    public Map<String, Map<String, List<PathInputParameters>>> groupParametersByMethod(
            TestGenerationData testGenerationData,
            TestOutputData testOutputData) {

        // Create method signature to method parameters mapping
        Map<String, MethodInputParameters> methodParametersMap = new HashMap<>(
                CollectionUtils.emptyIfNull(testGenerationData.getClassGenerationData().getInputParameters().getMethods()).size());

        // Create initial method-path map using method signature as key
        Map<String, Map<String, List<PathInputParameters>>> methodPathMap = new HashMap<>();

        // Builds two lookups in one pass: signature to the method's input parameters, and
        // signature to path id to parameter sets; a later method with the same signature replaces
        // the earlier entry in the first map.
        for (MethodInputParameters methodInputParameters : testGenerationData.getClassGenerationData().getInputParameters().getMethods()) {
            methodParametersMap.put(methodInputParameters.getMethod().getSignature(), methodInputParameters);

            for (PathInputParameters pathInputParameters : methodInputParameters.getPaths()) {
                // A method with no paths never gets an entry in the grouped map.
                methodPathMap.putIfAbsent(methodInputParameters.getMethod().getSignature(), new HashMap<>());
                // A parameter set that is a copy is filed under the id of its source path, so if
                // path p2 was copied from p1 both sets land in the list for p1 and share p1's
                // parsed Path later.
                if (pathInputParameters.getCopiedFromPath() == null) {
                    methodPathMap.get(methodInputParameters.getMethod().getSignature())
                            .putIfAbsent(pathInputParameters.getPathId(), new ArrayList<>());
                    methodPathMap.get(methodInputParameters.getMethod().getSignature())
                            .get(pathInputParameters.getPathId()).add(pathInputParameters);
                } else {
                    methodPathMap.get(methodInputParameters.getMethod().getSignature())
                            .putIfAbsent(pathInputParameters.getCopiedFromPath(), new ArrayList<>());
                    methodPathMap.get(methodInputParameters.getMethod().getSignature())
                            .get(pathInputParameters.getCopiedFromPath()).add(pathInputParameters);
                }
            }
        }

        // Process methods and paths to create generation data
        Map<String, Map<String, Path>> pathsForMethods = new HashMap<>(
                testGenerationData.getClassGenerationData().getParsedClass().getMethods().size());

        // Walks the parsed methods, indexes their paths by id and adds method generation data only
        // for methods with at least one usable parameter set.
        for (MethodWithPaths methodWithPaths : testGenerationData.getClassGenerationData().getParsedClass().getMethods()) {
            pathsForMethods.putIfAbsent(methodWithPaths.getInfo().getSignature(), new HashMap<>());
            List<PathInputParameters> pathParameters = new ArrayList<>();

            // Map paths by ID
            for (Path path : methodWithPaths.getPaths()) {
                // If two paths share an id, the first one seen is kept.
                pathsForMethods.get(methodWithPaths.getInfo().getSignature()).putIfAbsent(path.getId(), path);
            }

            // Collect ready parameters
            if (methodPathMap.containsKey(methodWithPaths.getInfo().getSignature())) {
                // A parameter set is skipped only when ready() reports false; every other
                // parameter set of the method, across all its path ids, is collected.
                methodPathMap.get(methodWithPaths.getInfo().getSignature())
                        .forEach((pathId, paramsList) -> paramsList.stream()
                                .filter(params -> !params.ready().isFalse())
                                .forEach(pathParameters::add));
            }

            // Create method generation data if there are parameters
            if (CollectionUtils.isNotEmpty(pathParameters)) {
                // pathParameters is non-empty only if the signature is in the grouped map, which
                // means methodParametersMap also has an entry for it.
                MethodLevelGenerationData methodDataPathGenerationData = MethodLevelGenerationData.builder()
                        .pathInputParameters(pathParameters)
                        .methodInputParameters(methodParametersMap.get(methodWithPaths.getInfo().getSignature()))
                        .methodWithPaths(methodWithPaths)
                        .build();
                testGenerationData.getMethodGenerationDataList().add(methodDataPathGenerationData);
            }
        }

        // Create path generation data
        for (Map.Entry<String, Map<String, List<PathInputParameters>>> methodEntry : methodPathMap.entrySet()) {
            // Path generation data is built from the grouped map, so its order follows HashMap
            // iteration rather than parsed method order; the path numbers assigned later follow
            // parsed order instead.
            for (Map.Entry<String, List<PathInputParameters>> pathEntry : methodEntry.getValue().entrySet()) {
                for (PathInputParameters pathInputParameters : pathEntry.getValue()) {
                    if (pathInputParameters.ready().isFalse()) {
                        continue;
                    }

                    // hasInternals is true when the parameter set holds at least one INTERNAL
                    // parameter.
                    boolean hasInternals = !pathInputParameters.findByType(InputParameterType.INTERNAL).isEmpty();
                    // The parsed Path is looked up with the grouped path id, which for a copy is
                    // its source id, while pathId, name and UUID come from the copy itself; the
                    // return type comes from the method's input parameters.
                    PathInputLevelGenerationData pathDataGenerationData = PathInputLevelGenerationData.builder()
                            .pathId(pathInputParameters.getPathId())
                            .testPathName(pathInputParameters.getTestPathName())
                            .uuid(pathInputParameters.getUuid())
                            .path(pathsForMethods.get(methodEntry.getKey()).get(pathEntry.getKey()))
                            .pathInputParameters(pathInputParameters)
                            .hasInternals(hasInternals)
                            .returnType(methodParametersMap.get(methodEntry.getKey()).getMethod().getReturnType())
                            .build();

                    testGenerationData.getPathGenerationDataList().add(pathDataGenerationData);
                    // Each path output is keyed by the parameter set's UUID; the second argument
                    // is true only when the values were neither solved by the prover nor filled in
                    // by the user, and the path gets its own new list of the class's mocked
                    // variables.
                    GeneratorVariables.getMockVariables(testOutputData.addPathOutputData(
                            pathInputParameters.getUuid(),
                            !pathInputParameters.isProblemWasSolvedByProver() && !pathInputParameters.isFilledByUser(),
                            pathInputParameters.getVariablesCouldNotBeIsolated()
                    )).addAll(collectMockVariables(testGenerationData));
                }
            }
        }

        // The returned map still holds the parameter sets that were not ready, so numbering counts
        // them too.
        return methodPathMap;
    }

    /**
     * Create mock variables list for output data
     */
    private static List<GeneratorVariable> collectMockVariables(TestGenerationData testGenerationData) {
        // Builds a new list on each call, one variable per mocked variable via asVariable, so
        // paths do not share the same list object.
        List<GeneratorVariable> mocksInPathOutput = new ArrayList<>();
        for (MockedVariable mockedVariable :
                testGenerationData.getClassGenerationData().getMockedVariables()) {
            mocksInPathOutput.add(mockedVariable.asVariable());
        }
        return mocksInPathOutput;
    }

    /**
     * Number the test paths and store the number to name mapping
     */
    private void assignTestPathNames(TestGenerationData testGenerationData,
                                     TestOutputData testOutputData,
                                     Map<String, Map<String, List<PathInputParameters>>> pathParametersMap) {
        // Numbers start at 1: numberTestPaths starts from 0 and increments before each put, and
        // its final counter is where numberRemainingTestPaths carries on.
        Map<Integer, String> pathNumberAndNameMapping = new HashMap<>();
        numberRemainingTestPaths(testGenerationData,
                pathParametersMap,
                pathNumberAndNameMapping,
                numberTestPaths(testGenerationData,
                        pathParametersMap,
                        pathNumberAndNameMapping, 0));
        testOutputData.setPathNumberAndNameMapping(pathNumberAndNameMapping);
    }

    /**
     * Number the test paths in the order of the parsed methods and their paths
     */
    private static int numberTestPaths(TestGenerationData testGenerationData,
                                       Map<String, Map<String, List<PathInputParameters>>> pathParametersMap,
                                       Map<Integer, String> pathNumberAndNameMapping,
                                       int pathCounter) {
        // Example: a parsed method with path p1 holding two parameter sets and p2 holding one
        // gives 1 and 2 for p1's names and 3 for p2's; the next method continues at 4.
        for (MethodWithPaths methodWithPaths : testGenerationData.getClassGenerationData().getParsedClass().getMethods()) {
            for (Path path : methodWithPaths.getPaths()) {
                // Check if the method has parameters and the path has parameters
                if (pathParametersMap.containsKey(methodWithPaths.getInfo().getSignature())) {
                    List<PathInputParameters> pathInputParameters =
                            pathParametersMap.get(methodWithPaths.getInfo().getSignature()).get(path.getId());

                    // Skip if no parameters exist for the path
                    if (pathInputParameters == null) {
                        // A parsed path with no parameter sets filed under its id gets no number
                        // here.
                        continue;
                    }

                    // Number each parameter set of the path
                    for (PathInputParameters pathParameters : pathInputParameters) {
                        pathCounter++;
                        // Duplicate names are not checked here, so two sets with the same name get
                        // two numbers.
                        pathNumberAndNameMapping.put(pathCounter, pathParameters.getTestPathName());
                    }
                }
            }
        }
        return pathCounter;
    }

    /**
     * Number the test paths that have not been numbered yet
     */
    private static void numberRemainingTestPaths(TestGenerationData testGenerationData,
                                                 Map<String, Map<String, List<PathInputParameters>>> pathParametersMap,
                                                 Map<Integer, String> pathNumberAndNameMapping,
                                                 int pathCounter) {
        // Reaches parameter sets filed under path ids that the parsed method does not list, which
        // numberTestPaths never visits.
        for (MethodWithPaths methodWithPaths : testGenerationData.getClassGenerationData().getParsedClass().getMethods()) {
            if (!pathParametersMap.containsKey(methodWithPaths.getInfo().getSignature())) {
                continue;
            }
            // Iterate over all paths parameters
            for (Map.Entry<String, List<PathInputParameters>> pathParamsEntry :
                    pathParametersMap.get(methodWithPaths.getInfo().getSignature()).entrySet()) {
                List<PathInputParameters> inputParameters = pathParamsEntry.getValue();
                if (CollectionUtils.isEmpty(inputParameters)) {
                    continue;
                }
                for (PathInputParameters pathParameters : inputParameters) {
                    // Skip if name already exists
                    if (pathNumberAndNameMapping.containsValue(pathParameters.getTestPathName())) {
                        continue;
                    }
                    pathCounter++;
                    pathNumberAndNameMapping.put(pathCounter, pathParameters.getTestPathName());
                }
            }
        }
    }
}
