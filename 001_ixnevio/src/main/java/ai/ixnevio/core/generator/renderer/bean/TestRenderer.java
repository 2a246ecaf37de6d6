package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.extractor.TodoCommentExtractor;
import ai.ixnevio.core.generator.handlers.IxnevioBlockComment;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.WhenTestStatement;
import ai.ixnevio.core.generator.statements.bean.ArrayItemStateData;
import ai.ixnevio.core.generator.statements.bean.CollectionInitTestStateData;
import ai.ixnevio.core.generator.statements.bean.FieldAccessStateData;
import ai.ixnevio.core.generator.statements.bean.InputStreamInitTestStateData;
import ai.ixnevio.core.generator.statements.bean.IteratorStateData;
import ai.ixnevio.core.generator.statements.bean.LocalMethodStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectBuilderStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallWebMvcStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCreationStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectStateData;
import ai.ixnevio.core.generator.statements.bean.ReadMethodTodoStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.statements.bean.StaticMethodStateData;
import ai.ixnevio.core.generator.statements.bean.TryCatchBlockStateData;
import ai.ixnevio.core.generator.statements.bean.TryCatchStateData;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.RenderUtil;
import ai.ixnevio.core.generator.variables.ClassInfo;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.generator.variables.VariableUtil;
import ai.ixnevio.core.parser.model.BranchExpression;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.settings.TestGenerationAction;
import ai.ixnevio.core.settings.TestLibraryVersion;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.AccessSpecifier;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Strings;

/**
 * The TestRenderer class extends the AbstractTestRenderer class and is responsible for rendering various statements
 * related to test generation.
 */
@Slf4j
public abstract class TestRenderer extends AbstractTestRenderer {

    /**
     * Separator placed between statements when one render yields several of them.
     * renderForObjectCreationOrInputStreamInitData splits on it, and renderForNonEmptyString
     * deletes it. It is the NUL character, so it is not confused with any character of the
     * statement text around it.
     */
    public static final String CONTROL_NEED_BREAK_STATEMENT = "\0";

    /**
     * Simple name of the generated test class. getCompilationUnit parses a class with this name
     * and getClassOrInterfaceDeclaration looks it up again by the same name. A value that is not a
     * valid identifier therefore makes the parse fail and ends in an IllegalStateException.
     */
    protected final String testClassName;

    protected TestRenderer(String testClassName, TestTemplate template,
                        TestLibraryVersion testLibraryVersion, TestOutputData outputData) {
        // The template, library version and output data are kept by the superclass; this class
        // only adds the test class name.
        super(template, testLibraryVersion, outputData);
        this.testClassName = testClassName;
    }

    @Override
    public String renderImportStatements(StateData data) {
        // Imports go straight into the compilation unit held by outputData. The method returns
        // null because it produces no statement text of its own.
        RenderUtil.renderImportsForJava(outputData, data);
        return null;
    }

    @Override
    public String renderBeforeOrAfterEachStatement(StateData data) {

        // A static call's result is assigned to an existing name without a declared type. For
        // example, objectName "clock", class "Clock", function "now" and empty varArgs render as
        // "clock = Clock.now();".
        if (data instanceof StaticMethodStateData) {
            StaticMethodStateData stateData = (StaticMethodStateData) data;
            return stateData.getObjectName() + " = " + stateData.getSimpleClassName() + "." +
                    stateData.getFunctionName() + "(" + stateData.getVarArgs() + ");";
        } else  if (data instanceof LocalMethodStateData) {
            LocalMethodStateData localMethodStateData = (LocalMethodStateData) data;

            // With includeIfNull set, the instance call is wrapped in a null guard. For example,
            // "repo", "close" and empty varArgs give "if (repo !=null) repo.close();". Any other
            // state data type falls through to null.
            String localRendered = localMethodStateData.getObjectName() + "." +
                    localMethodStateData.getFunctionName() + "(" + localMethodStateData.getVarArgs() + ");";

            return localMethodStateData.isIncludeIfNull() ? "if (" + localMethodStateData.getObjectName() + " !=null) "
                    + localRendered : localRendered;

        }

        return null;
    }


    @Override
    public void setupAllMethods(PathInputLevelGenerationData data) {
        MethodDeclaration method;
        // With no modifier from the template, addMethod is called without a keyword, so the method
        // gets no access modifier and is package-private.
        Modifier.Keyword methodAccessModifier = template.getMethodAccessModifier();

        if (methodAccessModifier != null) {
            method = outputData.getClassOrInterfaceDeclaration()
                    .addMethod(data.getPathName(), methodAccessModifier);
        } else {
            method = outputData.getClassOrInterfaceDeclaration()
                    .addMethod(data.getPathName());
        }

        // These three steps must run before the isDisabled check below. computeIsDisabled rewrites
        // input.isDisabled, and it reads the same path flags that computeIsCommented copies onto
        // the data.
        computeIsCommented(data);
        computeIsDisabled(data);
        computeTodoFailureReason(data);
        if (data.getInput().isDisabled()) {
            // The import is added before the annotation so that the name returned by
            // extractClassNameForImport resolves in the generated file.
            ImportUtil.addImportToCompilationUnit(template.disabledAnnotation(), outputData);
            method.addAnnotation(GeneratorClassUtil.extractClassNameForImport(template.disabledAnnotation(), outputData));
        }
        setupAnnotationsForMethod(method, data);
        PathOutputData pathOutputData = outputData.getPathOutputData(data);
        // Each recorded exception name is resolved to a Class. Names that resolve to null, or to a
        // class that is not a Throwable, are skipped, so the throws clause lists only loadable
        // Throwable types. The isAssignableFrom test is what makes the unchecked cast on the next
        // line hold.
        pathOutputData.getExceptionsThrown().forEach(e -> {
            Class<?> throwClass = ClassUtil.getClass(e);
            if (throwClass != null && Throwable.class.isAssignableFrom(throwClass)) {
                method.addThrownException((Class<? extends Throwable>) throwClass);
            }
        });
    }

    @Override
    public void setupAnnotationsForMethod(MethodDeclaration method, PathInputLevelGenerationData data) {
        // The import is registered first so the annotation can be written by the name returned by
        // extractClassNameForImport.
        ImportUtil.addImportToCompilationUnit(getTestAnnotation(), outputData);
        method.addAnnotation(GeneratorClassUtil.extractClassNameForImport(getTestAnnotation(), outputData));
    }

    /**
     * Computes whether the test method is disabled based on certain conditions.
     * Sets the disabled status of the test method in the input parameters.
     *
     * @param data The PathInputLevelGenerationData containing method-specific data.
     */
    private void computeIsDisabled(PathInputLevelGenerationData data) {
        PathOutputData pathOutputData = outputData.getPathOutputData(data.getPathIdentifier());
        // The project configuration is looked up with the project id of the current execution
        // context, so the context must already be set when tests are rendered.
        ProjectConfiguration projectConfiguration = ProjectConfigurationProvider.getInstance().get(
                ExecutionContextHolder.get().getProjectId()
        );
        PathInputParameters pathInputParameters = data.getInput();
        if (!pathInputParameters.isDisabledStatusUpdatedByUser() &&
                TestGenerationAction.LAUNCHER_ACTION.equals(projectConfiguration.getAction())) {
            boolean disabled = data.getInput().isDisabled() || pathOutputData.isAddCommentProblemNotSolved()
                    || pathOutputData.isAddCommentNotUnitTestable() || pathOutputData.isToDoCommentOnAssertStatements();
            pathInputParameters.setDisabled(disabled);
        }
        // This runs in every case, including a status the user set. A test whose generated code is
        // commented out ends up disabled even if the user had enabled it.
        pathInputParameters.setDisabled(pathInputParameters.isDisabled() || pathOutputData.isCommentGeneratedTest());
    }

    /**
     * Computes whether the test method should be commented based on certain conditions.
     * Sets the commented status of the test method on the generation data.
     *
     * @param data The PathInputLevelGenerationData containing method-specific data.
     */
    private void computeIsCommented(PathInputLevelGenerationData data) {
        PathOutputData pathOutputData = outputData.getPathOutputData(data.getPathIdentifier());
        // The commented flag copies the path's isCommentGeneratedTest value, and computeIsDisabled
        // reads the same value.
        data.setCommented(pathOutputData.isCommentGeneratedTest());
    }

    /**
     * Computes the reason for a TODO comment on assert statements failure and marks it in the input parameters.
     *
     * @param data The PathInputLevelGenerationData containing method-specific data.
     */
    private void computeTodoFailureReason(PathInputLevelGenerationData data) {
        PathOutputData pathOutputData = outputData.getPathOutputData(data.getPathIdentifier());
        if (pathOutputData.isToDoCommentOnAssertStatements()) {
            PathInputParameters pathInputParameters = data.getInput();
            String details = pathOutputData.getToDoCommentOnAssertStatementsFailureReason();
            pathInputParameters.markPathFailure(details, details);
        }
    }

    @Override
    public void renderAllActStatementsForPath(
            PathInputLevelGenerationData data,
            List<TestStatement> actStatements
    ) {
        // Act statements take the same path as variable creation; only the assertion pass adds the
        // header comment.
        renderStatements(data, actStatements);
    }

    @Override
    public void renderAllVariableCreationStatementsForPath(PathInputLevelGenerationData data, List<TestStatement> actStatements) {
        renderStatements(data, actStatements);

    }

    @Override
    public void renderAllAssertStatementsForPath(
            PathInputLevelGenerationData data,
            List<TestStatement> assertStatements
    ) {
        // renderStatements returns null when no method with the path name exists. In that case no
        // header comment is written.
        MethodDeclaration methodDeclaration = renderStatements(data, assertStatements);
        if (methodDeclaration != null) {
            addComments(outputData.getPathOutputData(data), methodDeclaration);
        }
    }

    @Override
    public void generateTestFileWritingParser(TestOutputData outputData, TestGenerationData testGenerationData) {
        // The class access modifier comes from the template in the class-level metadata, not from
        // this renderer's template field.
        CompilationUnit compilationUnit = getCompilationUnit(testGenerationData.getClassLevelGenerationData().getClassMetaData().getTemplate().getClassAccessModifier(), testClassName);
        ClassOrInterfaceDeclaration classOrInterfaceDeclaration = getClassOrInterfaceDeclaration(compilationUnit, testClassName);
        // Every later step reads these two objects from outputData: setupAllMethods adds methods
        // to the class, and renderStatements finds them again by name.
        outputData.setCompilationUnit(compilationUnit);
        outputData.setClassOrInterfaceDeclaration(classOrInterfaceDeclaration);
    }

    @Override
    public String addParticularTodoStatement(StateData stateData, String comment) {
        // The first occurrence and every other occurrence of the placeholder "{}" are replaced by
        // the read method name. For example, "Verify {} result" with readMethodName "getName"
        // becomes "Verify getName result". Other state data, or a null comment, leave the comment
        // as it was.
        if (stateData instanceof ReadMethodTodoStateData && comment != null) {
            ReadMethodTodoStateData data = (ReadMethodTodoStateData) stateData;
            comment = comment.replace("{}", data.getReadMethodName());
        }
        return comment;
    }

    @Override
    public String renderExceptionThrownStatement(StateData data) {
        // No statement is produced here. Thrown exceptions reach the test through the throws
        // clause built in setupAllMethods.
        return null;
    }

    @Override
    public String renderMockFields(StateData data) {
        // Mock fields are added to the class declaration by RenderUtil, which is given the
        // template's mock class. Returning null means no statement is placed in a method body.
        RenderUtil.renderFieldStatementsForJava(data, outputData, template.mockClass());
        return null;
    }

    @Override
    public String renderTarget(StateData data) {
        // The target is rendered only when the template names an inject-mocks class. Otherwise
        // this call adds nothing.
        if (template.injectMocksClass() != null) {
            RenderUtil.renderTargetStatementsForJava(data, outputData, template.injectMocksClass());
        }
        return null;
    }


    @Override
    public String renderMockVariable(StateData data) {
        if (data instanceof MockStateData) {
            MockStateData mockStateData = (MockStateData) data;
            // For example, simple class "Foo", variable "foo" and mock class "Foo" render as "Foo
            // foo = mock(Foo.class);". A non-null uuid "u1" is added as a quoted second argument:
            // "Foo foo = mock(Foo.class,\"u1\");".
            return Strings.concat(mockStateData.getSimpleClassName()," ", mockStateData.getMockVarName()," = mock(",
                            mockStateData.getMockClassName(), ".class",
                    (mockStateData.getUuid() == null ? "" : ",\"" + mockStateData.getUuid() + "\""), ");");
        }
        return null;
    }


    @Override
    public String renderFieldAccessStatement(StateData stateData) {
        if (stateData instanceof FieldAccessStateData) {
            FieldAccessStateData fieldAccessStateData = (FieldAccessStateData) stateData;
            // The owner, field name and value are inserted as they are, so the value must already
            // be Java source text. For example, "obj", "count" and "5" give "obj.count = 5;".
            return Strings.concat(fieldAccessStateData.getOwnerInstance(),".", fieldAccessStateData.getFieldName() ,
                                " = ",fieldAccessStateData.getFieldValue(),";");
        }
        return null;
    }


    @Override
    public String renderObjectCreationStatement(StateData data) {
        // The branches test the concrete state data type in order and each builds one statement
        // string. Nested StaticMethodStateData and ObjectCreationStateData may instead join
        // several statements with the separator. Unmatched types, and cases whose inner switch
        // ends in break, reach the final return null.
        if (data instanceof ObjectStateData) {
            ObjectStateData objectStateData = (ObjectStateData) data;
            String varArgs = RenderUtil.varArgsToString(objectStateData.getVarArgs());
            String classWithGenericType = objectStateData.getObjClass();
            String genericEmptyType = "";

            // With a generic type, ClassUtil.typeToString rebuilds the declared type and the
            // constructor gets a diamond. For array content the diamond is left out, because Java
            // does not allow one after an array type.
            if (objectStateData.getGenericType() != null) {
                classWithGenericType =
                        ClassUtil.typeToString(
                                objectStateData.getObjClass(),
                                objectStateData.getGenericType(),
                                new TestGeneratorClassNameExtractor(outputData));

                if(!objectStateData.isArrayContent()) {
                    genericEmptyType = "<>";
                }
            }

            // The spy check comes before the operator check, so a spy is rendered the same way
            // whatever its operator.
            if (objectStateData.isSpy()) {
                return renderSpyObjectStateData(objectStateData, varArgs);
            } else if (objectStateData.getOperatorOrSetterName().equals("=")) {
                // For the "=" operator with a new object, varArgs "a, b" gives "Foo foo = new
                // Foo(a, b);". The isEmpty test must come first so that charAt(0) is never called
                // on an empty string.
                if (objectStateData.isNewObject()) {
                    if (!varArgs.isEmpty() && varArgs.charAt(0) == '{') {
                        // array initializer such as `{..}`, rendered without parentheses
                        return Strings.concat(classWithGenericType," ",objectStateData.getObjName(),
                                " = new ",objectStateData.getClassNameOrValue()+genericEmptyType,
                                varArgs,";");

                    } else {
                        return Strings.concat(classWithGenericType," ",objectStateData.getObjName(),
                                " = new ",objectStateData.getClassNameOrValue()+genericEmptyType,"(",
                                varArgs,")", ";");
                    }
                } else if (objectStateData.getClassNameOrValue().equals("NULL")) {
                    return Strings.concat(classWithGenericType," ",objectStateData.getObjName(),
                            " = null", ";");
                } else if (CollectionUtils.isNotEmpty(objectStateData.getVarArgs())) {
                    return Strings.concat(classWithGenericType," ",objectStateData.getObjName(),
                            "=",objectStateData.getClassNameOrValue(),
                            "(",varArgs,")", ";");
                } else {
                    return Strings.concat(classWithGenericType," ",objectStateData.getObjName(),
                            "=",objectStateData.getClassNameOrValue(), ";");
                }
            } else if (objectStateData.isSetter()) {
                // Here the operator holds the setter name. For example, object "person", setter
                // "setName" and value "\"Bob\"" give "person.setName(\"Bob\");".
                return Strings.concat(objectStateData.getObjName(),".",objectStateData.getOperatorOrSetterName(),
                        "(",objectStateData.getClassNameOrValue(), ");");

            } else if (objectStateData.getOperatorOrSetterName().equalsIgnoreCase("NULL")) {
                // The "NULL" operator is matched in any letter case and declares the variable with
                // the raw objClass, without the generic type built above.
                return Strings.concat(objectStateData.getObjClass()," ",objectStateData.getObjName(), " = null;");
            }
        } else if (data instanceof CollectionInitTestStateData) {
            CollectionInitTestStateData collectionStateData = (CollectionInitTestStateData) data;
            // The outer switch uses the upper-cased collection type and the inner switch uses the
            // exact function name. A function that no case handles breaks out and the method
            // returns null.
            switch (collectionStateData.getCollectionType().toUpperCase()) {
                case "LIST":
                    switch (collectionStateData.getFunctionName()) {
                        case "new":
                            // "Array" is put in front of the collection type, so "List" becomes
                            // "ArrayList". For example, declaration "List<String>", variable
                            // "names" and empty values give "List<String> names = new
                            // ArrayList<>();".
                            return Strings.concat(StringUtils.stripToEmpty(collectionStateData.getCollectionTypeDeclaration()), " ",
                                    StringUtils.stripToEmpty(collectionStateData.getVariableName()), " = new ",
                                    ("Array" + StringUtils.stripToEmpty(collectionStateData.getCollectionType())), "<>", "(" ,
                                    collectionStateData.getValuesList() , ");" );
                        case "add":
                            return Strings.concat(StringUtils.stripToEmpty(collectionStateData.getVariableName()),".add(",
                                    collectionStateData.getValuesList() , ");" );
                        case "of":
                            // Both empty values and the literal text "null" produce an empty
                            // ArrayList. Other values are passed to the language-level listOf and
                            // wrapped in a new ArrayList, so the test gets a list it can modify.
                            if (StringUtils.isEmpty(collectionStateData.getValuesList())
                                    || "null".equals(collectionStateData.getValuesList())) {
                                return Strings.concat(collectionStateData.getCollectionTypeDeclaration()," ",
                                        collectionStateData.getVariableName()," = ","new ArrayList<>();");
                            } else {
                                return Strings.concat(collectionStateData.getCollectionTypeDeclaration()," ",
                                        collectionStateData.getVariableName()," = ","new ArrayList<>(",
                                        getLanguageLevelTemplate().listOf(outputData),"(",
                                        collectionStateData.getValuesList(), "));");
                            }
                        case "iterator":
                            // For "iterator", the values field holds the name of the source
                            // collection rather than element values.
                            return Strings.concat(collectionStateData.getCollectionTypeDeclaration()," ",
                                    collectionStateData.getVariableName()," = ",collectionStateData.getValuesList(),".iterator();");
                        default:
                            break;
                    }
                    break;
                case "COLLECTION":
                    switch (collectionStateData.getFunctionName()) {
                        case "new":
                            // COLLECTION always uses an ArrayList, whatever the declared type.
                            return Strings.concat(StringUtils.stripToEmpty(collectionStateData.getCollectionTypeDeclaration())," ",
                                            StringUtils.stripToEmpty(collectionStateData.getVariableName())," = new ",
                                    "ArrayList<>","(", collectionStateData.getValuesList(),");");
                        default:
                            break;
                    }
                    break;
                case "SET":
                    switch(collectionStateData.getFunctionName()) {
                        case "new":
                            // "Hash" is put in front of the type, so "Set" becomes "HashSet". The
                            // "of" case below only tests for empty values, not for the text
                            // "null".
                            return Strings.concat(StringUtils.stripToEmpty(collectionStateData.getCollectionTypeDeclaration())," ",
                                            StringUtils.stripToEmpty(collectionStateData.getVariableName())," = new ",
                                    ("Hash"+StringUtils.stripToEmpty(collectionStateData.getCollectionType())),"<>","(",collectionStateData.getValuesList(),");");
                        case "of":
                            if (StringUtils.isEmpty(collectionStateData.getValuesList())) {
                                return Strings.concat(collectionStateData.getCollectionTypeDeclaration()," ",
                                        collectionStateData.getVariableName()," = ","new HashSet<>();");
                            } else {
                                return Strings.concat(collectionStateData.getCollectionTypeDeclaration()," ",
                                        collectionStateData.getVariableName()," = ","new HashSet<>(",
                                        getLanguageLevelTemplate().setOf(outputData),"(",
                                        collectionStateData.getValuesList(),"));");
                            }
                        default:
                            break;
                    }
                    break;
                case "MAP":
                    switch (collectionStateData.getFunctionName()) {
                        case "new":
                            // "Map" becomes "HashMap" in the same way. For ofEntries, the
                            // language-level template builds the whole entries expression from the
                            // values string.
                            return Strings.concat(StringUtils.stripToEmpty(collectionStateData.getCollectionTypeDeclaration()),
                                    " ",StringUtils.stripToEmpty(collectionStateData.getVariableName())," = new ",
                                    "Hash" + StringUtils.stripToEmpty(collectionStateData.getCollectionType()),"<>","(",
                                            collectionStateData.getValuesList(),");");
                        case "ofEntries":
                            if (StringUtils.isEmpty(collectionStateData.getValuesList())) {
                                return Strings.concat(collectionStateData.getCollectionTypeDeclaration()," ",
                                        collectionStateData.getVariableName()," = ","new HashMap<>();");
                            } else {
                                return Strings.concat(collectionStateData.getCollectionTypeDeclaration()," ",
                                        collectionStateData.getVariableName()," = ", "new HashMap<>(",
                                        getLanguageLevelTemplate().mapOfEntries(outputData, collectionStateData.getValuesList()),");");
                            }
                        case "put" :
                            return Strings.concat(collectionStateData.getVariableName(),".put(",
                                    collectionStateData.getValuesList(), ");");
                        default:
                            break;
                    }
                    break;
                case "ENUMMAP":
                    switch(collectionStateData.getFunctionName()) {
                        case "new":
                            // For example, declaration "EnumMap<Day, String>", variable "m", type
                            // "EnumMap", hasGeneric true and enum type "Day" give "EnumMap<Day,
                            // String> m = new EnumMap<>(Day.class);".
                            return Strings.concat(collectionStateData.getCollectionTypeDeclaration(), " ", collectionStateData.getVariableName(),
                                            " = new ", collectionStateData.getCollectionType(),(collectionStateData.isHasGeneric() ? "<>" : ""),"(",
                                    (collectionStateData.getEnumType() == null ? ");" : collectionStateData.getEnumType() + ".class);"));
                        case "put":
                            return Strings.concat(collectionStateData.getVariableName(),".put(",
                                    collectionStateData.getValuesList(), ");");
                        default:
                            break;
                    }
                    break;
                case "QUEUE":
                case "DEQUE":
                    if (collectionStateData.getFunctionName().equals("new")) {
                        // The ArrayDeque import is added before the blank test, so it is
                        // registered for both forms. isBlank needs a non-null values string, and
                        // functions other than "new" break out with no result.
                        ImportUtil.addImportStatement("java.util.ArrayDeque", outputData);
                        if (collectionStateData.getValuesList().isBlank()) {
                            return Strings.concat(collectionStateData.getCollectionTypeDeclaration(), " ",
                                    collectionStateData.getVariableName(),
                                    " = ", "new ArrayDeque<>();");
                        } else {
                            return Strings.concat(collectionStateData.getCollectionTypeDeclaration(), " ",
                                    collectionStateData.getVariableName(), " = new ArrayDeque<>(",
                                    getLanguageLevelTemplate().listOf(outputData), "(",
                                    collectionStateData.getValuesList(), "));");
                        }
                    }
                    break;
                case "BLOCKINGQUEUE":
                case "LINKEDBLOCKINGQUEUE":
                    if (collectionStateData.getFunctionName().equals("new")) {
                        // The values list is not used, so the queue always starts empty.
                        return Strings.concat(collectionStateData.getCollectionTypeDeclaration(), " ",
                                collectionStateData.getVariableName(),
                                " = ", "new LinkedBlockingQueue<>();");
                    }
                    break;
                case "ENUMSET":
                    // Every function name gives an empty EnumSet.noneOf call. With enum type
                    // "Color", this renders as "EnumSet.noneOf(Color.class);".
                    return Strings.concat(collectionStateData.getCollectionTypeDeclaration(), " ",
                            collectionStateData.getVariableName(),
                            " = ", "EnumSet.noneOf(",
                            (collectionStateData.getEnumType() == null ? ");" :
                                    collectionStateData.getEnumType() + ".class);"));
                case "IMMUTABLELIST":
                    // The immutable list text comes wholly from the language-level template. The
                    // immutable map below instead wraps the stripped values in
                    // ImmutableMap.ofEntries directly.
                    return Strings.concat(collectionStateData.getCollectionTypeDeclaration(), " ",
                            collectionStateData.getVariableName(),
                            " = ",
                            getLanguageLevelTemplate().immutableList(StringUtils.stripToEmpty(collectionStateData.getValuesList())), ";");
                case "IMMUTABLEMAP":
                    return Strings.concat(collectionStateData.getCollectionTypeDeclaration(), " ",
                            collectionStateData.getVariableName(),
                            " = ",
                            "ImmutableMap.ofEntries(",
                            StringUtils.stripToEmpty(collectionStateData.getValuesList()), ");");
                default:
                    // Any other type uses the static-constructor flag. For example, type "Stack"
                    // with function "of" gives "Stack.of(...)". Without the flag, "Stack" with
                    // hasGeneric gives "new Stack<>(...)".
                    if (collectionStateData.isStaticConstructor()) {
                        return Strings.concat(collectionStateData.getCollectionTypeDeclaration(), " ",
                                collectionStateData.getVariableName(),
                                " = ", collectionStateData.getCollectionType(),".", collectionStateData.getFunctionName(),
                                "(", collectionStateData.getValuesList(), ");");
                    } else {
                        return Strings.concat(collectionStateData.getCollectionTypeDeclaration(), " ",
                                collectionStateData.getVariableName(),
                                " = new ", collectionStateData.getCollectionType(),
                                (collectionStateData.isHasGeneric() ? "<>" : ""),"(", collectionStateData.getValuesList(), ");");
                    }
            }
        } else if (data instanceof InputStreamInitTestStateData){
            InputStreamInitTestStateData inputStreamStateData = (InputStreamInitTestStateData) data;

            // The switch uses the declared type, while the class after new comes from
            // getInputStreamType. For example, declaration "InputStream", type
            // "ByteArrayInputStream", variable "in" and values "bytes" give "InputStream in = new
            // ByteArrayInputStream(bytes);".
            switch (inputStreamStateData.getInputStreamTypeDeclaration().toUpperCase()) {
                case "INPUTSTREAM":
                    switch (inputStreamStateData.getFunctionName()) {
                        case "new":
                            return Strings.concat(StringUtils.stripToEmpty(inputStreamStateData.getInputStreamTypeDeclaration()), " ",
                                    StringUtils.stripToEmpty(inputStreamStateData.getVariableName()), " = new ",
                                    StringUtils.stripToEmpty(inputStreamStateData.getInputStreamType()), "(", inputStreamStateData.getValuesList(), ");");
                        case "write":
                            return Strings.concat(StringUtils.stripToEmpty(inputStreamStateData.getVariableName()),".write(",
                                    inputStreamStateData.getValuesList() , ");" );
                        default:
                            break;
                    }
                    break;
                case "BYTEARRAYOUTPUTSTREAM":
                    switch (inputStreamStateData.getFunctionName()) {
                        case "new":
                            return Strings.concat(StringUtils.stripToEmpty(inputStreamStateData.getInputStreamTypeDeclaration()), " ",
                                    StringUtils.stripToEmpty(inputStreamStateData.getVariableName()), " = new ",
                                    StringUtils.stripToEmpty(inputStreamStateData.getInputStreamType()), "(", inputStreamStateData.getValuesList(), ");");
                        case "writeBytes":
                            // For writeBytes, the language-level template returns the whole call
                            // text, arguments and all, from the length and values. This code only
                            // adds the variable name and a dot in front of it.
                            return Strings.concat(StringUtils.stripToEmpty(inputStreamStateData.getVariableName()),".",
                                    getLanguageLevelTemplate().byteOutputStreamWriteBytes(inputStreamStateData.getLength(), inputStreamStateData.getValuesList()));
                        case "write":
                            return Strings.concat(StringUtils.stripToEmpty(inputStreamStateData.getVariableName()),".write(",
                                    inputStreamStateData.getValuesList() , ");" );
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (data instanceof ObjectBuilderStateData) {

           ObjectBuilderStateData stateData = (ObjectBuilderStateData) data;
           // For example, class "User", variable "user" and contents {name="\"a\"", age="3"} give
           // "User user = User.builder().name(\"a\").age(3).build();". The calls appear in the
           // map's iteration order.
           String builderPrefix = Strings.concat(stateData.getSimpleClassName(), " ", stateData.getVarName(),
                    " = ", stateData.getSimpleClassName(),".","builder()");
           Map<String, String> attributeValueMap = stateData.getBuilderContents();
           StringBuilder stringBuilder = new StringBuilder();
           stringBuilder.append(builderPrefix);
           for (Map.Entry<String, String> entry: attributeValueMap.entrySet()) {
               // builderPrefix is reused here to hold each ".key(value)" piece before it is
               // appended.
               builderPrefix = Strings.concat(".", entry.getKey(),"(" + entry.getValue() + ")");
               stringBuilder.append(builderPrefix);
           }
           stringBuilder.append(".build();");
           return stringBuilder.toString();
        } else if (data instanceof ArrayItemStateData) {
            ArrayItemStateData arrayItemStateData = (ArrayItemStateData) data;
           // For example, type "String", variable "first", array "items" and index 0 give "String
           // first = items[0];".
           return Strings.concat(arrayItemStateData.getType()," ",arrayItemStateData.getVariableName()," = ",
                    arrayItemStateData.getArrayVariableName(), "[", arrayItemStateData.getIndex(), "];" );
        } else if (data instanceof ObjectCallDefaultTestJunitStateData) {
            ObjectCallDefaultTestJunitStateData defaultCallStateData = (ObjectCallDefaultTestJunitStateData) data;
            // Without a simple class name or a variable name, the call is rendered as a bare
            // statement and its result is discarded.
            if (defaultCallStateData.getSimpleClassName() != null) {
                if (defaultCallStateData.isGeneric()) {
                    if(StringUtils.isNotEmpty(defaultCallStateData.getVarName())) {
                        return Strings.concat(defaultCallStateData.getSimpleClassName() , defaultCallStateData.getGenerics(),
                                " ",  defaultCallStateData.getVarName(), " = ", defaultCallStateData.getObjectName(), ".",
                                defaultCallStateData.getMethodName(), "(",
                                RenderUtil.varArgsToString(defaultCallStateData.getParams()) , ");" );
                    } else {
                        return Strings.concat(defaultCallStateData.getObjectName(), ".",
                                defaultCallStateData.getMethodName(), "(",
                                RenderUtil.varArgsToString(defaultCallStateData.getParams()) , ");" );
                    }
                } else {
                    if(StringUtils.isNotEmpty(defaultCallStateData.getVarName())) {
                        // In the non-generic branch, a generics string of exactly "<>" is dropped
                        // because a diamond is not valid on a declared type. Other generics text
                        // is appended as it is.
                        return Strings.concat(defaultCallStateData.getSimpleClassName(), "<>".equals(defaultCallStateData.getGenerics()) ? "" : defaultCallStateData.getGenerics(), " ",  defaultCallStateData.getVarName(), " = ",
                                defaultCallStateData.getObjectName(), ".", defaultCallStateData.getMethodName(), "(",
                                RenderUtil.varArgsToString(defaultCallStateData.getParams()) , ");" );
                    } else {
                        return Strings.concat(defaultCallStateData.getObjectName(), ".", defaultCallStateData.getMethodName(), "(",
                                RenderUtil.varArgsToString(defaultCallStateData.getParams()) , ");" );
                    }
                }
            } else {
                return Strings.concat(defaultCallStateData.getObjectName(), ".", defaultCallStateData.getMethodName(), "(",
                        RenderUtil.varArgsToString(defaultCallStateData.getParams()), ");" );
            }
        } else if (data instanceof StaticMethodStateData) {
            StaticMethodStateData staticMethodStateData = (StaticMethodStateData) data;
            // The function name is used as the variable name and varArgs as the whole right-hand
            // side. For example, "Clock", "clock" and "Clock.systemUTC()" give "Clock clock =
            // Clock.systemUTC();".
            String rendered = Strings.concat(staticMethodStateData.getSimpleClassName(), " ",
                    staticMethodStateData.getFunctionName(), " = ", staticMethodStateData.getVarArgs(), ";");

            // Nested statements are rendered through this same renderer, and each piece, including
            // the first, is followed by the separator.
            if (!staticMethodStateData.getStms().isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(rendered).append(CONTROL_NEED_BREAK_STATEMENT);
                for (TestStatement stm : staticMethodStateData.getStms()) {
                    String render = stm.render(this);
                    stringBuilder.append(render).append(CONTROL_NEED_BREAK_STATEMENT);
                }
                rendered = stringBuilder.toString();
            }
            return rendered;

        } else if (data instanceof ObjectCreationStateData) {
            ObjectCreationStateData objectCreationStateData = (ObjectCreationStateData) data;
            StringBuilder stringBuilder = new StringBuilder();
            // A child render of null is appended as the text "null" by StringBuilder.
            // renderForObjectCreationOrInputStreamInitData then skips that piece. An empty child
            // list gives an empty string.
            for (TestStatement stm : objectCreationStateData.getStms()) {
                String render = stm.render(this);
                stringBuilder.append(render).append(CONTROL_NEED_BREAK_STATEMENT);
            }
            return stringBuilder.toString();
        } else if(data instanceof ObjectCallWebMvcStateData) {
            ObjectCallWebMvcStateData webMvcStateData = (ObjectCallWebMvcStateData) data;
            // Without an HTTP method, this is a plain call whose result is assigned to a variable.
            if(webMvcStateData.getHttpMethod() == null) {
                return Strings.concat(webMvcStateData.getObjectClass(), " ", webMvcStateData.getVarName(),
                        " = ", webMvcStateData.getInvokedObjectName(),
                        ".", webMvcStateData.getInvokedFunctionName(),
                        "(", RenderUtil.varArgsToString(webMvcStateData.getParams()), ");" );
            }
            else {
                // With an HTTP method, the URL is quoted inside the request builder call. The text
                // built here has no closing parenthesis or semicolon, so the content and
                // content-type strings, added as they are, must supply the rest of the call for
                // the statement to parse.
                return Strings.concat(webMvcStateData.getObjectClass(), " ", webMvcStateData.getVarName(), " = ",
                        webMvcStateData.getInvokedObjectName(), ".",
                        webMvcStateData.getInvokedFunctionName(), "(",
                        webMvcStateData.getHttpMethod(), "(", "\"", webMvcStateData.getUrlFromAnnotation(), "\"",")",
                        webMvcStateData.getContent(), webMvcStateData.getContentType());
            }
        } else if(data instanceof IteratorStateData) {
            IteratorStateData iteratorStateData = (IteratorStateData) data;
            // For example, "Iterator<String>", "it" and "names" give "Iterator<String> it =
            // names.iterator();".
            return Strings.concat(iteratorStateData.getObjectType()," ",iteratorStateData.getVariableName(),
                    " = ",iteratorStateData.getInvokedVariable(),".iterator();");
        }
        return null;
    }

    private String renderSpyObjectStateData(ObjectStateData objectStateData, String varArgs) {
        String spyObject;
        // The varArgs string is already joined, so it only needs to be wrapped in parentheses.
        String varArgsString = Strings.concat("(", varArgs, ")");

        // The operator names the wrapping call. For example, operator "spy", class "Foo" and
        // varArgs "a" give "Foo foo=spy(Foo.create(a));" when the method name is "create", and
        // "Foo foo=spy(new Foo(a));" when there is none.
        if (objectStateData.getMethodName() != null) {
            spyObject = Strings.concat(objectStateData.getClassNameOrValue(),
                    ".", objectStateData.getMethodName(), varArgsString);
        } else {
            spyObject = Strings.concat("new ", objectStateData.getClassNameOrValue(), varArgsString);
        }

        return Strings.concat(
                objectStateData.getObjClass(),
                " ",
                StringUtils.stripToEmpty(objectStateData.getObjName()),
                "=",
                objectStateData.getOperatorOrSetterName(),
                "(",
                spyObject,
                ");");
    }

    @Override
    public String renderTryCatchStatement(StateData stateData) {
        if (stateData instanceof TryCatchStateData) {
            TryCatchStateData data = (TryCatchStateData) stateData;
            // Asking for real calls records the path in the shared needs-real-call map before the
            // MockedStatic resource with CALLS_REAL_METHODS is returned. Each resource text ends
            // in a newline so several can sit in one try header.
            if (data.isNeedRealCalls()) {
                outputData.getNeedsRealCallByPathIdentifierMap().put(data.getPathIdentifier(),true);
                return Strings.concat("MockedStatic<", data.getClassName(),"> ", data.getVariableBaseName(),
                        " = mockStatic(", data.getClassName(),".class, CALLS_REAL_METHODS", ");\n");
            }
            return Strings.concat("MockedStatic<", data.getClassName(),"> ", data.getVariableBaseName(),
                    " = mockStatic(", data.getClassName(), ".class);\n");

        } else if (stateData instanceof TryCatchBlockStateData) {

            TryCatchBlockStateData tryCatchBlockData = (TryCatchBlockStateData) stateData;
            // The resource renders are joined with no separator, so each one relies on its own
            // trailing semicolon; Java accepts the last one before the closing parenthesis. trim
            // removes the final newline.
            List<String> variableRenders = new ArrayList<>();
            for (TestStatement variable : tryCatchBlockData.getVariables()) {
                variableRenders.add(variable.render(this));
            }
            List<String> actStatementRenders = new ArrayList<>();
            List<String> assertStatementRenders = new ArrayList<>();
            // The first pass renders the statements returned by preProcessWhenStatement, which are
            // the null placeholder declarations. Building them also merges stub return values and
            // sets skip flags on the when state data that the second pass reads.
            List<TestStatement> statements = preProcessWhenStatement(
                    tryCatchBlockData.getPathStatements(),
                    outputData.getPathOutputData(tryCatchBlockData.getPathIdentifier()));

            for (TestStatement statement : statements) {
                renderCommentsWithStatements(statement, actStatementRenders);
            }

            Set<String> deDupeWhenStatements = new HashSet<>();
            // In the second pass, assertions and other statements are rendered in order. A when
            // statement with a non-null input value is rendered only if it is not skipped and its
            // call key has not yet been seen. One whose input value is null falls to the last
            // branch and is rendered without these checks.
            for (TestStatement statement : tryCatchBlockData.getPathStatements()) {
                if (statement instanceof TestAssertStatement) {
                    renderCommentsWithStatements(statement, actStatementRenders);
                } else if (statement instanceof WhenTestStatement &&
                        statement.getStateData() instanceof WhenStatementStateData &&
                        ((WhenStatementStateData) statement.getStateData()).getInputParameter().getValue() != null) {
                    WhenStatementStateData whenStateData = (WhenStatementStateData) statement.getStateData();
                    String whenStatementKey = getMethodString(whenStateData);
                    if (!whenStateData.isSkip() && !deDupeWhenStatements.contains(whenStatementKey)) {
                        renderCommentsWithStatements(statement, actStatementRenders);
                        deDupeWhenStatements.add(whenStatementKey);
                    }

                } else {
                    renderCommentsWithStatements(statement, actStatementRenders);
                }
            }

            // Each render or comment line becomes one line of the try body, and the block is
            // closed after the joined lines.
            String actStrStatements= String.join("\n", actStatementRenders);
            String assertStrStatements = String.join("\n", assertStatementRenders);
            return Strings.concat("try( ", String.join("", variableRenders).trim(), " ) {\n",
                    actStrStatements ,"\n", assertStrStatements, "}");
        }
        return null;
    }


    private void renderCommentsWithStatements(TestStatement statement, List<String> actStatementRenders ) {
        // The comment is added only when the render has text, so an empty statement leaves no
        // stray comment. The render itself is still added to the list in every case.
        String renderedStatement = statement.render(this);
        if (StringUtils.isNotBlank(renderedStatement)) {
            addCommentToStatementsIfPresent(statement.getComment(), actStatementRenders);
        }
        actStatementRenders.add(renderedStatement);
    }

    private void addCommentToStatementsIfPresent(String comment, List<String> statements) {
        if (StringUtils.isNotBlank(comment)) {
            // A multi-line comment is added one line per entry, and each entry is inserted into
            // the try body as it is. The comment text must therefore carry its own comment
            // markers.
            String[] commentLines = comment.split("\\n");
            statements.addAll(Arrays.asList(commentLines));
        }
    }

    private CompilationUnit getCompilationUnit(AccessSpecifier classAccessModifier, String testClassName){
        // For example, access PUBLIC and name "FooTest" give the source text "public class FooTest
        // { }". NONE leaves out the keyword, and that text is what gets parsed.
        String accessSpecifier = classAccessModifier==AccessSpecifier.NONE ? "class ":classAccessModifier.asString()+" class ";
        JavaParser parser  = new JavaParser();
        ParseResult<CompilationUnit> pr = parser.parse(accessSpecifier + testClassName + " { }");
        Optional<CompilationUnit> result = pr.getResult();
        // A parse that produces no compilation unit ends in an IllegalStateException, so
        // generation stops rather than going on without a class.
        if(result.isPresent()){
            CompilationUnit cu  = result.get();
            // With no package name, no package or import is set. Otherwise the class under test is
            // taken to be in the test's package: its import joins that package with the name
            // returned by ClassUtil.extractClassName, and the class is recorded as in use.
            if(StringUtils.isNotEmpty(outputData.getPackageName())){
                cu.setPackageDeclaration(outputData.getPackageName());
                String classBeingTested = outputData.getPackageName() + "."
                        + ClassUtil.extractClassName(outputData.getClassBeingTest());
                ClassInfo.getOrAddClassInUse(classBeingTested, outputData);
                cu.addImport(classBeingTested);
            }
            return cu;
        }
        throw  new IllegalStateException("Fail to generate compilation unit");
    }
    private ClassOrInterfaceDeclaration getClassOrInterfaceDeclaration(CompilationUnit compilationUnit,String testClassName){
        // The class was just parsed under this name, so the exception is only reached if the
        // parsed name differs from the one looked up.
        Optional<ClassOrInterfaceDeclaration> classByName = compilationUnit.getClassByName(testClassName);
        if(classByName.isPresent()){
            return classByName.get();
        }
        throw  new IllegalStateException("Class not found");
    }

    private MethodDeclaration renderStatements(PathInputLevelGenerationData data, List<TestStatement> assertStatements) {
        // Only the first method with the path name is used. If no such method exists, nothing is
        // rendered and null is returned.
        Optional<MethodDeclaration> methodDeclaration = outputData.getClassOrInterfaceDeclaration().getMethodsByName(data.getPathName()).stream().findFirst();
        if (methodDeclaration.isPresent()) {
            MethodDeclaration declaration = methodDeclaration.get();
            // One deduplication set is shared by both passes, so a statement rendered in the first
            // pass is not added again in the second.
            Set<String> renderedStatementsWhoseDuplicationNotAllowed = new HashSet<>();
            List<TestStatement> processedStatements = preProcessWhenStatement(
                    assertStatements,
                    outputData.getPathOutputData(data.getPathIdentifier()));


            // Placeholder declarations must go into the body before the stubs that use them.
            // preProcessWhenStatement must also have updated the when state data before the second
            // pass renders it.
            render(data, processedStatements, declaration, renderedStatementsWhoseDuplicationNotAllowed);
            render(data, assertStatements, declaration, renderedStatementsWhoseDuplicationNotAllowed);

            return declaration;
        }
        return null;
    }

    private void render(PathInputLevelGenerationData data, List<TestStatement> assertStatements,
                        MethodDeclaration declaration, Set<String> renderedStatementsWhoseDuplicationNotAllowed) {
        for (TestStatement s : assertStatements) {
            // Each statement is rendered once. Its exact text is checked against the set of
            // renders that may not repeat, and a null render can be a key too, because HashSet
            // accepts null.
            String render = s.render(this);

            if (!renderedStatementsWhoseDuplicationNotAllowed.contains(render)) {
                String comment = s.getComment();

                // Object creation and input stream renders may hold several separated statements
                // and take the splitting path. Other non-empty renders are parsed as one
                // statement, and an empty render that still has a comment only adds that comment.
                if ((s.getStateData() instanceof ObjectCreationStateData ||
                        s.getStateData() instanceof InputStreamInitTestStateData) && render != null) {
                    renderForObjectCreationOrInputStreamInitData(
                            data,
                            declaration,
                            render,
                            comment);
                } else if (StringUtils.isNotEmpty(render)) {
                    renderForNonEmptyString(data,
                            declaration,
                            render,
                            comment);
                } else if (StringUtils.isNotBlank(comment)) {
                    renderForStatementWithComments(declaration, comment);
                }

                // The text is added to the set only when the state data asks for deduplication.
                // All other statements may repeat freely.
                renderDedupedStatement(renderedStatementsWhoseDuplicationNotAllowed, s, render);

            }
        }
    }

    /**
     * Splits a render holding several statements at the break control character and adds each parsed statement
     * to the method body; the comment is attached to the first parsed statement only.
     */
    private void renderForObjectCreationOrInputStreamInitData(PathInputLevelGenerationData data, MethodDeclaration declaration, String render, String comment) {
        // String.split drops trailing empty strings, so the separator after the last child does
        // not produce an extra piece.
        String[] split = render.split(CONTROL_NEED_BREAK_STATEMENT);
        for (String rendered: split) {
            Statement statement = parseStatementWithTryCatch(rendered, data.getPathName());
            if (statement != null && StringUtils.isNotBlank(comment)) {
                addCommentToStatement(statement, comment);
                comment = null;
            }
            // A piece that fails to parse becomes null and is skipped. So is the text "null" left
            // by a child render that returned null.
            if (statement != null && !"null".equalsIgnoreCase(rendered)) {
                RenderUtil.getBody(declaration).addStatement(statement);
            }
        }
    }

    private void renderForNonEmptyString(PathInputLevelGenerationData data, MethodDeclaration declaration, String render, String comment) {
        // Separators are deleted rather than split on, so the whole render is parsed as one
        // statement. For example, "a();\0" becomes "a();".
        render = render.replace(CONTROL_NEED_BREAK_STATEMENT, "");
        Statement statement = parseStatementWithTryCatch(render, data.getPathName());
        if (statement != null && StringUtils.isNotBlank(comment)) {
            addCommentToStatement(statement, comment);
        }
        if (statement != null && !"null;".equalsIgnoreCase(render)) { //dont add null statements
            RenderUtil.getBody(declaration).addStatement(statement);
        }
    }

    private void renderForStatementWithComments(MethodDeclaration declaration, String comment) {
        BlockStmt body = RenderUtil.getBody(declaration);
        NodeList<Statement> statements = body.getStatements();
        // A comment-only statement sets its comment on the last statement already in the body,
        // replacing any comment that statement had. With an empty body it becomes an orphan
        // comment of the block.
        if (CollectionUtils.isNotEmpty(statements)) {
            statements.get(statements.size()-1). //get the last statement
                    setComment(new IxnevioBlockComment(comment));
        } else {
            body.addOrphanComment(
                    new IxnevioBlockComment(comment));
        }
    }

    private void renderDedupedStatement(Set<String> renderedStatementsWhoseDuplicationNotAllowed, TestStatement s, String render) {
        // This test is made on the state data, so the render text that is stored is exactly the
        // one compared in render.
        if (s.getStateData().deduplicateRenderedStatement()) {
            renderedStatementsWhoseDuplicationNotAllowed.add(render);
        }
    }

    private Statement parseStatementWithTryCatch(String render, String pathName) {
        // A null render returns null without a log entry. A parse failure is logged with the path
        // and class under test and also returns null, so one bad statement is dropped without
        // stopping the rest of the method.
        if (render == null) {
            return null;
        }
        try {
            return StaticJavaParser.parseStatement(render);
        } catch (RuntimeException ex) {
            log.error("Fail to render the statement {} in testGenerator for test method {} of class {}",
                    render, pathName, ClassUtil.extractClassName(outputData.getClassBeingTest()), ex);
            return null;
        }
    }

    public void addCommentToStatement(Statement statement, String comment) {
        // Text with no "//" anywhere is prefixed once. For example, "check value" becomes "//check
        // value".
        if (!comment.contains("//")) {
            comment = Strings.concat("//", comment);
        }

        if (comment.contains("Assert statement(s)") && comment.contains("\n//TODO")) {
            comment = comment.replaceAll("\n//TODO", "\n        //TODO");
        }

        statement.setComment(new IxnevioBlockComment(comment));

    }

    private List<TestStatement> preProcessWhenStatement(List<TestStatement> assetStatements, PathOutputData pathOutputData) {
        // Empty or null input gives an empty immutable list. Nothing is added to it, because the
        // loops below never run.
        if (CollectionUtils.isEmpty(assetStatements)) {
            return Collections.emptyList();
        }
        Map<String, Integer> mapToIndex = new HashMap<>();
        Map<String, TreeMap<Integer, String>> methodReturnMap = new HashMap<>();
        AtomicInteger statementIndex = new AtomicInteger(0);
        // The first pass keys each stub by getMethodString. mapToIndex keeps the position of the
        // stub that will carry the merged returns: first the earliest one, then moved to the
        // latest one that brings a new return value. methodReturnMap collects returns per key,
        // ordered by input parameter index, and a repeated index overwrites the earlier value.
        assetStatements.forEach(testStatement -> {
            StateData lambdaStateData = testStatement.getStateData();
            if (lambdaStateData instanceof WhenStatementStateData) {
                WhenStatementStateData whenStateData = (WhenStatementStateData) lambdaStateData;
                String methodString = getMethodString(whenStateData);
                String returnString = whenStateData.getReturnObject();
                Integer inputIndex = whenStateData.getInputParameter().getIndex();
                if (!mapToIndex.containsKey(methodString)) {
                    mapToIndex.put(methodString, statementIndex.intValue());
                }
                TreeMap<Integer, String> returnOrderedMap = methodReturnMap.getOrDefault(methodString, new TreeMap<>());
                if (returnOrderedMap.isEmpty()) {
                    returnOrderedMap.put(inputIndex, returnString);
                } else {
                    if (!returnOrderedMap.containsValue(returnString)) {
                        mapToIndex.put(methodString, statementIndex.intValue());
                    }
                    returnOrderedMap.put(inputIndex, returnString);
                }
                methodReturnMap.put(methodString, returnOrderedMap);
            }
            statementIndex.incrementAndGet();
        });

        Map<String, List<String>> indexToReturnObject = new HashMap<>();
        // If a key has more than one distinct return, all its returns are kept in input-index
        // order, duplicates included; for example [a, b, a]. If it has only one, it becomes a
        // single-element list.
        methodReturnMap.forEach((key, value) -> {
            ArrayList<String> list = new ArrayList<>(value.values());
            HashSet<String> set = new HashSet<>((value.values()));
            if (set.size() > 1) {
                indexToReturnObject.put(key, list);
            } else {
                indexToReturnObject.put(key, new ArrayList<>(set));
            }
        });
        statementIndex.set(0);
        List<TestStatement> statements = new ArrayList<>();

        // Example: stubs for repo.find(id) at positions 2 and 5, with input indexes 0 and 1
        // returning "a" and "b". mapToIndex ends at 5 because "b" is new, so position 2 is skipped
        // and position 5 gets the chained returns [a, b].
        for(TestStatement statement: assetStatements) {
            StateData stateData = statement.getStateData();
            if (stateData instanceof WhenStatementStateData) {
                WhenStatementStateData whenStatementStateData = (WhenStatementStateData) stateData;
                String methodString = getMethodString(whenStatementStateData);
                if (statementIndex.intValue() != mapToIndex.get(methodString)) {
                    whenStatementStateData.setSkip(true);
                } else {
                    List<String> returnList = indexToReturnObject.get(methodString);
                    // If the kept stub's multiple returns already end with the first merged value,
                    // that value is removed first so it does not appear twice in the chain.
                    if (!whenStatementStateData.getMultipleReturn().isEmpty() &&
                            (Objects.equals(whenStatementStateData.getMultipleReturn().get(whenStatementStateData.getMultipleReturn().size() - 1), returnList.get(0)))) {
                        returnList.remove(0);
                    }
                    // Null returns are replaced before the list is appended, so the chain names
                    // the placeholder variable rather than null.
                    replaceNullElements(pathOutputData, statements, whenStatementStateData, returnList);

                    whenStatementStateData.getMultipleReturn().addAll(returnList);
                }
            }
            statementIndex.incrementAndGet();
        }
        // Only the placeholder declarations are returned. The when statements are changed in place
        // and rendered from the caller's original list.
        return statements;

    }

    private void replaceNullElements(PathOutputData pathOutputData, List<TestStatement> statements,
                                     WhenStatementStateData whenStatementStateData, List<String> returnList) {
        // The loop starts at index 1, so the first return value is never replaced. A later null is
        // replaced only when the return type is non-blank and not void.
        if (Objects.nonNull(returnList)) {
            String processed = null;
            for (int i = 1; i < returnList.size(); i++) {
                String paramName = returnList.get(i);
                if (paramName == null && StringUtils.isNotBlank(whenStatementStateData.getReturnType()) &&
                        !TypeUtil.isVoid(whenStatementStateData.getReturnType())) {
                    // The first such null creates one new variable. Its name comes from the
                    // decapitalised simple name of the return type, and it is registered as a
                    // returned-object variable and declared by a queued creation statement. Later
                    // nulls reuse that name; for example, [x, null, null] becomes [x, user, user]
                    // with one declaration.
                    if (processed != null) {
                        returnList.set(i, processed);
                    } else {
                        String varName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData,
                                ai.ixnevio.core.common.util.StringUtils.decapitalize(ClassUtil.extractClassName(
                                        whenStatementStateData.getReturnType())), null);

                        returnList.set(i, varName);
                        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, varName, varName);

                        statements.add(new ObjectCreationTestStatement(ObjectStateData.stateDataForNullObject(
                                whenStatementStateData.getReturnType(),
                                varName
                        )));
                        processed = varName;

                    }
                }

            }

        }
    }

    private String getMethodString(WhenStatementStateData stateData) {
        // For example, reference "repo", method "findById" and parameters "anyLong()" give the key
        // "repo.findById(anyLong())". Stubs with the same text for all three count as the same
        // call.
        return Strings.concat(stateData.getReferenceName(), ".",
                stateData.getMethodExercised().getName(),"(",
                stateData.getParameters(),")");
    }

    @Override
    public String renderWhenStatement(StateData data) {
        if (data instanceof WhenStatementStateData) {
            WhenStatementStateData stateData = (WhenStatementStateData) data;
            // The when text is produced entirely by RenderUtil from the state data and the shared
            // output data.
            return RenderUtil.renderWhenStatements(stateData, outputData);
        }
        return null;
    }

    private void addComments(PathOutputData pathOutputData, MethodDeclaration method) {
        StringBuilder comments = new StringBuilder();

        boolean isHeaderAddedForBlockComment = false;
        // Each branch becomes one line. For example, "x > 0" evaluated true inside "check" gives
        // "* (x > 0) : true  #  inside check method". Branches with a blank expression are
        // skipped, but the "Branches:" heading is still written.
        if (!pathOutputData.getBranches().isEmpty()) {
            isHeaderAddedForBlockComment = true;
            comments.append("/*");
            StringBuilder branches = new StringBuilder(" Branches:\n         ");
            for(BranchExpression branch : pathOutputData.getBranches()) {

                if (StringUtils.isNotBlank(branch.getExpression())) {
                    String inInternalMethodText = branch.getInternalMethodName() == null ? null :
                            "  #  inside " + branch.getInternalMethodName() + " method";

                    List<String> multilineExpression = new ArrayList<>(Arrays.stream(branch.getExpression()
                            .split("\n"))
                            .toList());
                    branches.append("* (").append(multilineExpression.get(0));
                    multilineExpression.remove(0); //since 0th item is already rendered, otherwise will duplicate
                    if (!multilineExpression.isEmpty()) {
                        // Further lines of a multi-line expression are written as separate "* "
                        // lines, so the parenthesis closes after the last one.
                        multilineExpression.forEach(line ->
                                branches.append("\n         ").append("* ").append(line));
                    }
                    branches.append(") : ").append(branch.isEvaluatedAs())
                            .append((inInternalMethodText == null) ? "" : inInternalMethodText)
                            .append("\n         ");
                }
            }
            comments.append(branches);
        }

        isHeaderAddedForBlockComment = processTodoUntestableComment(pathOutputData,
                isHeaderAddedForBlockComment, comments);

        if (isHeaderAddedForBlockComment) {
            comments.append("*/");
        }

        NodeList<Statement> statements = RenderUtil.getBody(method).getStatements();

        // The comment goes on the first body statement, and an empty body gets none. Any comment
        // that statement already had is printed after the new block and then replaced by the
        // merged text.
        if (!comments.isEmpty() && statements.isNonEmpty()) {
            Statement statement = statements.get(0);
            statement.getComment().ifPresent(comment ->
                    comments.append("\n         ").append(comment));
            statements.get(0).setComment(new IxnevioBlockComment(comments.toString().trim()));
        }
    }

    /**
     * processes and extracts comments related to untestable test cases (TODO) from
     * the provided PathOutputData, and appends them to the comments StringBuilder.
     * @param pathOutputData       The PathOutputData containing information about todo comments.
     * @param isHeaderAddedForBlockComment A flag indicating whether a block comment header is already added.
     * @param comments             The StringBuilder to append the extracted comments.
     * @return true if a block comment header is added, false otherwise.
     */

    private boolean processTodoUntestableComment(PathOutputData pathOutputData, boolean isHeaderAddedForBlockComment,
                                                 StringBuilder comments) {
        TodoCommentExtractor commentExtractor = new TodoCommentExtractor(
                pathOutputData.getTodoCommentForNotUnitTestable(), pathOutputData.isAddCommentProblemNotSolved(), false);
        if (commentExtractor.hasTodo()) {
            if (!isHeaderAddedForBlockComment) {
                isHeaderAddedForBlockComment = true;
                comments.append("/*");
            } else if (!comments.isEmpty()) {
                comments.append("*");
            }
            comments.append("\n         ").append("* ").append(commentExtractor.extractHeaderComment());
            List<String> commentsToAdd = commentExtractor.extractCommentLines();
            for (String comment : commentsToAdd) {
                comments.append("\n         ").append("*  ").append(comment);
            }
            comments.append("\n         ");
        }
        return isHeaderAddedForBlockComment;
    }

}
