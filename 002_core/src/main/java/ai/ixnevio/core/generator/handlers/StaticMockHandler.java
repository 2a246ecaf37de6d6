/*
 * Handles each input path that has static parameters not meant to run for real. It adds the
 * mockStatic imports and wraps the path's body in try blocks that open one static mock per mocked
 * class. Every non-mock statement already in the path moves into that block, while mock
 * declarations stay outside, before it. Whether a static mock calls real methods is decided per
 * class from the suggestion provider, the tested class and the real static inputs.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.statements.Statement;
import ai.ixnevio.core.generator.statements.TryCatchStatement;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.TryCatchBlockStateData;
import ai.ixnevio.core.generator.statements.bean.TryCatchStateData;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.TypeNameResolver;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariables;
import ai.ixnevio.core.generator.variables.MockedVariable;
import ai.ixnevio.core.parser.IntegrationTestSuggestionProvider;
import ai.ixnevio.core.parser.model.Path;
import ai.ixnevio.core.parser.model.dependency.InternalMethodCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handles adding of statements for static mocking to the test at the path level.
 */
public class StaticMockHandler extends AbstractHandler {

    public StaticMockHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        for (PathInputLevelGenerationData pathInputData : testGenerationData.getPathInputLevelGenerationData()) {
            PathInputParameters input = pathInputData.getInput();
            String currentClassTestFullName = testGenerationData.getClassLevelGenerationData().getTestedClass().getFullClassName();
            List<InputParameter> staticAndNotReal = input.findStaticNotReal();
            // Paths with no static parameters, or whose static parameters all run real code, are
            // left untouched.
            if (!input.hasStaticParameters() || staticAndNotReal.isEmpty()) {
                continue;
            }
            PathOutputData pathOutputData = testOutputData.findPathOutputByIdentifier(pathInputData);
            mockStaticClass(testOutputData);
            addStaticStubs(input, pathOutputData, testOutputData, currentClassTestFullName, pathInputData.getPath());
        }
    }

    /**
     * True when the path depends on any internal method call with static access.
     */
    private boolean hasStaticMethodCall(Path path) {
        return path.getAllDependencies().stream()
                .filter(d -> d instanceof InternalMethodCall)
                .map(d -> (InternalMethodCall) d)
                .anyMatch(inm -> MethodUtil.isStaticAccess(inm.getMethod().getAccessModifier()));
    }

    /**
     * The checks run in order. A class the suggestion provider has an implementation for always
     * calls real methods. The tested class does so when the method under test is static or the
     * path calls a static internal method. Any other class does so only when a real static input
     * has exactly that value type.
     */
    private boolean isCallRealMethods(String className, List<InputParameter> inputs, String currentMutyType, Path path, boolean currentMethodIsStatic) {
        IntegrationTestSuggestionProvider suggestionProvider = new IntegrationTestSuggestionProvider(classLoader);
        if (suggestionProvider.containsImplementation(className)) {
            return true;
        }
        if (Objects.equals(className, currentMutyType)) {
            return currentMethodIsStatic || hasStaticMethodCall(path);
        }
        return inputs.stream().anyMatch(p -> p.getValue().getValueType().equals(className));
    }

    public void mockStaticClass(TestOutputData testOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addStatement("org.mockito.Mockito", "mockStatic", testOutputData);
        importManager.addTypeIfNeeded("org.mockito.MockedStatic", testOutputData);
    }

    public void addStaticStubs(PathInputParameters input, PathOutputData pathOutputData, TestOutputData testOutputData, String currentClassTestFullName, Path path) {
        ImportManager importManager = new ImportManager(classLoader);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        // Only static parameters whose exercised method returns a non-real value are mocked, so
        // each such parameter must have an exercised method with a return value.
        List<InputParameter> statics = input.findByType(InputParameterType.STATIC).stream()
                .filter(p -> p.getMethodExercised().getReturnValue().getIxnevioType() != IxnevioType.REAL).collect(Collectors.toCollection(ArrayList::new));
        List<InputParameter> staticAndReal = input.findStaticAndReal();
        boolean currentMethodIsStatic = input.targetMethodIsStatic();
        List<TryCatchStatement> tryCatchStatements = new ArrayList<>();
        // Reversing sets the order of the try statements and decides which duplicate uuid wins:
        // the one latest in the input list.
        Collections.reverse(statics);
        Set<String> processedUuids = new HashSet<>();
        statics.forEach(parameter -> {
            String className = parameter.getValue().getValueType();
            String fullClassName = typeNameResolver.resolveTypeName(className, testOutputData);
            String uuid = parameter.getValue().getUuid();
            // A parameter is stubbed only when the path has a MockedVariable with the same uuid;
            // otherwise it is skipped.
            GeneratorVariable variable = GeneratorVariables.getVariables(pathOutputData).stream()
                    .filter(mock -> (mock instanceof MockedVariable) && uuid.equals(((MockedVariable) mock).getUuid())).findFirst().orElse(null);
            // The uuid set stops a class mocked through the same variable from getting a second
            // try statement.
            if (variable == null || processedUuids.contains(uuid)) {
                return;
            }
            boolean callRealMethod = isCallRealMethods(className, staticAndReal, currentClassTestFullName, path, currentMethodIsStatic);
            if (callRealMethod) {
                importManager.addStatement("org.mockito.Mockito", "CALLS_REAL_METHODS", testOutputData);
            }
            TryCatchStateData tryCatchStateData = new TryCatchStateData(fullClassName, variable.getReferenceName(), callRealMethod, pathOutputData.getPathIdentifier());
            TryCatchStatement tryCatchStatement = new TryCatchStatement(tryCatchStateData);
            tryCatchStatements.add(tryCatchStatement);
            processedUuids.add(uuid);
        });
        // Collects every current statement whose state is not MockStateData; these become the body
        // of the try block.
        List<Statement> existingStatements = new ArrayList<>();
        for (Statement statement : pathOutputData.getPathLevelStatements()) {
            if (!(statement.getStateData() instanceof MockStateData)) {
                existingStatements.add(statement);
            }
        }
        // The block is built even when no try statement was produced, and the body still moves
        // into it.
        TryCatchStatement finalStatic = new TryCatchStatement(new TryCatchBlockStateData(tryCatchStatements, existingStatements, pathOutputData.getPathIdentifier()));
        pathOutputData.getPathLevelStatements().add(finalStatic);
        // Removal comes after the block is appended, so the list ends up as the mock declarations
        // followed by the single block.
        pathOutputData.getPathLevelStatements().removeAll(existingStatements);
    }
}
