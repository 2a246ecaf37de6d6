/*
 * Builds the statements that create the object under test for every input path that has a
 * constructor parameter. The object is made by constructor, by static factory, or as a spy when
 * internal methods are to be mocked. Each creation goes into that path's statements, followed by
 * property setters and the registration of the target variable. At class level the local
 * declaration is dropped, mock fields are declared first and openMocks follows creation. One
 * class-level target statement is set from the last constructor parameter seen.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestClassNameExtractor;
import ai.ixnevio.core.generator.statements.BeforeOrAfterEachStatement;
import ai.ixnevio.core.generator.statements.MockVariableStatement;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.statements.TargetStatement;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectStateData;
import ai.ixnevio.core.generator.statements.bean.StaticMethodStateData;
import ai.ixnevio.core.generator.statements.bean.TargetStateData;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.generator.util.TypeNameResolver;
import ai.ixnevio.core.generator.util.ValueCodeGenerator;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariables;
import ai.ixnevio.core.generator.variables.MockedVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles statements for the creation of the object under test at the path input level and instantiation of the field at the class level
 */
public class ConstructorParameterHandler extends AbstractHandler {

    /**
     * Name of the variable that holds the object under test, in every statement built here and in
     * the registered generator variable.
     */
    private static final String TARGET_VARIABLE = "target";

    public ConstructorParameterHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // Keeps the last constructor parameter found across all paths; that parameter alone
        // decides the type of the class-level target.
        InputParameter input = null;
        for (PathInputLevelGenerationData pathInputData : testGenerationData.getPathInputLevelGenerationData()) {
            if (!(pathInputData.getInput().findConstructorParameter() == null)) {
                input = pathInputData.getInput().findConstructorParameter();
                PathOutputData pathOutputData = testOutputData.findPathOutputByIdentifier(pathInputData);
                addTargetCreation(input.getValue(), pathInputData.isWillMockInternalMethods(), pathOutputData, testOutputData, testGenerationData.getClassLevelGenerationData().isTargetAtClassLevel(), pathInputData.getInput());
            }
        }
        // When no path has a constructor parameter, input stays null and no class-level target
        // statement is set, even if the class-level flag is on.
        if (testGenerationData.getClassLevelGenerationData().isTargetAtClassLevel() && input != null) {//creates the object to be tested at class level
            Value value = input.getValue();
            String classname = ClassUtil.typeToString(value.getValueType(), value.getGenericValueType(), new TestClassNameExtractor(classLoader, testOutputData));
            TargetStatement targetStatement = new TargetStatement(new TargetStateData(classname, TARGET_VARIABLE));
            testOutputData.setTargetStatement(targetStatement);
        }
    }

    /**
     * Emits one setter call on the target for each property that has a setter in the class wrapper
     * and is either not a mock or an attribute inherited from a parent. The key is capitalized
     * first, so key amount is passed as Amount. An empty map adds nothing.
     */
    private void addPropertySetters(Map<String, Value> properties, PathOutputData pathOutputData, TestOutputData testOutputData, String actualType) {
        ValueCodeGenerator valueCodeGen = new ValueCodeGenerator(classLoader);
        ClassWrapper classWrapper = ClassWrapperCache.getClassWrapper(classLoader, actualType);
        properties.forEach((key, value) -> {
            if ((value.getIxnevioType() != IxnevioType.MOCK || classWrapper.isAttributeFromParents(key))
                    && classWrapper.getSetterDescriptor(key, true) != null) {
                pathOutputData.getPathLevelStatements().add(new ObjectCreationStatement(ObjectStateData.createSetter(TARGET_VARIABLE, StringUtils.capitalize(key),
                        valueCodeGen.generateValueOrVariable(value, false, testOutputData, pathOutputData))));
            }
        });
    }

    /**
     * Content must be a StaticMethodReturnContent or a NewInstanceContent; any other content fails
     * the cast in the else branch.
     */
    private void addTargetCreation(Value value, boolean willMockInternalMethods, PathOutputData pathOutputData, TestOutputData testOutputData, boolean atClassLevel, PathInputParameters pathInput) {
        ImportManager importManager = new ImportManager(classLoader);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        ValueCodeGenerator valueCodeGen = new ValueCodeGenerator(classLoader);
        String comment = null;
        List parameters;
        String actualType;
        Map<String, Value> props = new HashMap<>();
        // For a static factory, the parameters and class come from the factory content, with no
        // properties and no private-constructor comment.
        if (value.getContent() instanceof StaticMethodReturnContent) {
            parameters = ((StaticMethodReturnContent) value.getContent()).getParameters();
            actualType = ((StaticMethodReturnContent) value.getContent()).getTarget();
        } else {
            NewInstanceContent content = (NewInstanceContent) value.getContent();
            parameters = ((NewInstanceContent) value.getContent()).getParameters();
            // A private constructor adds a to-do comment to the path and keeps its text for the
            // statement built below.
            comment = content.isPrivateConstructor() ? ToDoComment.addToDoComment(ToDoComment.PRIVATE_CONSTRUCTOR_TODO_COMMENT, pathOutputData) : null;
            actualType = content.getTarget();
            props = content.getPropertiesMap();
        }
        importManager.addTypeIfNeeded(actualType, testOutputData);

        // Both names start from the declared form with generics; the diamond name is replaced only
        // when a generic type is recorded.
        String declaredTypeName = ClassUtil.typeToString(actualType, value.getGenericValueType(), new TestClassNameExtractor(classLoader, testOutputData));
        String diamondTypeName = declaredTypeName;
        if (value.getGenericValueType() != null) {
            diamondTypeName = typeNameResolver.resolveTypeName(actualType, testOutputData);
            // The diamond is added unless the generic type is exactly java.lang.Object and
            // arguments are passed. Generic java.lang.String gives the resolved name plus <>, and
            // so does java.lang.Object with no parameters. java.lang.Object with two parameters
            // keeps the bare name.
            if (!"java.lang.Object".equals(value.getGenericValueType()) || parameters.isEmpty()) {
                diamondTypeName = diamondTypeName + "<>";
            }
        }
        // At class level the empty declared type makes the creation an assignment to the target
        // field. The path's mock declarations are added before the creation statement.
        if (atClassLevel) {
            declaredTypeName = "";
            addMockFieldDeclarations(testOutputData, pathOutputData, pathInput);
        }
        String arguments = valueCodeGen.generateArguments(parameters, testOutputData, pathOutputData.getPathIdentifier(), pathOutputData);
        ObjectCreationStatement statement;
        // Internal mocking builds a spy, and a static factory otherwise builds a factory call.
        // Anything else builds a plain constructor assignment. Only the spy and the assignment
        // carry the comment.
        if (willMockInternalMethods) {
            statement = new ObjectCreationStatement(createTargetCall(declaredTypeName, diamondTypeName, value.getContent(), arguments, testOutputData), comment);
            pathOutputData.getPathLevelStatements().add(statement);
        } else if (value.getContent() instanceof StaticMethodReturnContent) {
            statement = new ObjectCreationStatement(new ObjectCallDefaultTestJunitStateData(declaredTypeName, TARGET_VARIABLE, diamondTypeName, ((StaticMethodReturnContent) value.getContent()).getMethod(), List.of(arguments), false, null));
            pathOutputData.getPathLevelStatements().add(statement);
        } else {
            statement = new ObjectCreationStatement(ObjectStateData.createAssignment(declaredTypeName, TARGET_VARIABLE, diamondTypeName, true, arguments), comment);
            pathOutputData.getPathLevelStatements().add(statement);
        }
        // The openMocks statement goes into the path's own statements, after the target is
        // created, rather than into a before-each method.
        if (atClassLevel) {
            importManager.addTypeIfNeeded("org.mockito.MockitoAnnotations", testOutputData);
            StaticMethodStateData staticMock = new StaticMethodStateData("autoCloseableMocks", typeNameResolver.resolveTypeName("org.mockito.MockitoAnnotations", testOutputData),
                    "openMocks", "this");
            BeforeOrAfterEachStatement statement2 = new BeforeOrAfterEachStatement(staticMock);
            pathOutputData.getPathLevelStatements().add(statement2);
        }
        // Setters come after creation; for factory content the map is empty and none are added.
        addPropertySetters(props, pathOutputData, testOutputData, actualType);
        GeneratorVariables.addVariable(pathOutputData, "targetClassObject", TARGET_VARIABLE);
    }

    /**
     * Declares a local mock for each mocked field input whose generator variable is an unprocessed
     * MockedVariable. The mock is named after the field plus Mock, so field repo becomes repoMock.
     * Inputs with no variable, or with a variable of another kind, are skipped.
     */
    private void addMockFieldDeclarations(TestOutputData testOutputData, PathOutputData pathOutputData, PathInputParameters pathInput) {
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        pathInput.findByType(InputParameterType.FIELD).stream()
                .filter(p -> p.getValue().getIxnevioType() == IxnevioType.MOCK)
                .forEach(mock -> {
                    GeneratorVariable variable = GeneratorVariables.findByUuid(pathOutputData, mock.getValue().getUuid());
                    if (!(variable instanceof MockedVariable)) {
                        return;
                    }
                    MockedVariable mockedVariable = (MockedVariable) variable;
                    // The processed flag makes each mocked variable get at most one declaration,
                    // even if this runs again for the same path.
                    if (!mockedVariable.isProcessed()) {
                        String type = typeNameResolver.resolveTypeName((String) ClassUtil.extractClassAndGeneric(mock.getValue().getValueType()).getLeft(), testOutputData);
                        // In-order mocks get an empty declared type, while others repeat the
                        // resolved raw type as the declared type.
                        if (mockedVariable.isInOrder()) {
                            pathOutputData.getPathLevelStatements().add(new MockVariableStatement(MockStateData.create(classLoader, "", type, mock.getName() + "Mock", mock.getValue().getNameForMock(), testOutputData), null));
                        } else {
                            pathOutputData.getPathLevelStatements().add(new MockVariableStatement(MockStateData.create(classLoader, type, type, mock.getName() + "Mock", mock.getValue().getNameForMock(), testOutputData), null));
                        }
                        mockedVariable.setProcessed(true);
                    }
                });
    }

    /**
     * Passes the factory method name for static factory content and null for a constructor.
     */
    private ObjectStateData createTargetCall(String declaredTypeName, String genericTypeName, Content content, String arguments, TestOutputData testOutputData) {
        ObjectStateData stateData;
        if (content instanceof StaticMethodReturnContent) {
            stateData = ObjectStateData.createSpy(classLoader, declaredTypeName, TARGET_VARIABLE, genericTypeName, ((StaticMethodReturnContent) content).getMethod(), testOutputData, arguments);
        } else {
            stateData = ObjectStateData.createSpy(classLoader, declaredTypeName, TARGET_VARIABLE, genericTypeName, null, testOutputData, arguments);
        }
        return stateData;
    }

}
