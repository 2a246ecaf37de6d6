/*
 * Turns generated test data into Java test source: it creates the compilation unit and test class,
 * adds one annotated test method per path, and renders each kind of StateData as Java statement
 * text. Statements call back into this renderer through Statement2.render(this), and the text is
 * parsed with JavaParser and appended to the method found by the path name. A method body can only
 * be filled after renderTestMethod has added a method of that name; otherwise renderMethodBody
 * finds nothing and returns null. resolveStatementOrder runs before the body statements are
 * rendered. It marks repeated stubbings as skipped, merges their return values into the one it
 * keeps, and yields extra null-initialised declarations for any missing return variables.
 */
package ai.ixnevio.core.generator.renderer.bean;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TestClassUtil;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestClassNameExtractor;
import ai.ixnevio.core.generator.handlers.EmptyBlockComment;
import ai.ixnevio.core.generator.statements.NamedAssertStatement;
import ai.ixnevio.core.generator.statements.ObjectCreationStatement;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.statements.WhenStatement;
import ai.ixnevio.core.generator.statements.bean.CollectionInitTestStateData;
import ai.ixnevio.core.generator.statements.bean.FieldAccessStateData;
import ai.ixnevio.core.generator.statements.bean.InputStreamInitTestStateData;
import ai.ixnevio.core.generator.statements.bean.IteratorStateData;
import ai.ixnevio.core.generator.statements.bean.LocalMethodStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectBuilderStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCreationStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectStateData;
import ai.ixnevio.core.generator.statements.bean.ReadMethodTodoStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.statements.bean.StaticMethodStateData;
import ai.ixnevio.core.generator.statements.bean.TryCatchBlockStateData;
import ai.ixnevio.core.generator.statements.bean.TryCatchStateData;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.template.bean.TestTemplate;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.TestBodyGenerator;
import ai.ixnevio.core.generator.util.TypeNameResolver;
import ai.ixnevio.core.generator.variables.TypeReference;
import ai.ixnevio.core.generator.variables.VariableNameGenerator;
import ai.ixnevio.core.parser.model.BranchExpression;

import com.github.javaparser.JavaParser;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.AccessSpecifier;
import com.github.javaparser.ast.CompilationUnit;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared test-source renderer. Several overrides return null because they change the generation
 * context or class declaration directly instead of returning text.
 */
public abstract class AbstractTestRenderer extends AbstractRenderer {

    /**
     * Used only by parseStatement, to log statement text that fails to parse.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTestRenderer.class);

    protected AbstractTestRenderer(ClassLoader classLoader, TestTemplate testTemplate, TestOutputData output) {
        super(classLoader, testTemplate, output);
    }

    /**
     * Imports are registered on the generation context by TestBodyGenerator. The null return means
     * no import text is emitted here.
     */
    @Override
    public String renderImportStatements(StateData statementRenderer) {
        TestBodyGenerator testBodyGenerator = new TestBodyGenerator(classLoader);
        testBodyGenerator.addTypeImports(generationContext, statementRenderer);
        return null;
    }


    /**
     * Builds one line for a setup or teardown hook. For example, object c, class Cls, function
     * make and arguments a, b give "c = Cls.make(a, b);". A local call gives "c.reset();". Any
     * other state type yields null.
     */
    @Override
    public String renderBeforeOrAfterEachStatement(StateData stateData) {
        if (stateData instanceof StaticMethodStateData stateData1) {
            return stateData1.getObjectName() + " = " + stateData1.getSimpleClassName() + "." + stateData1.getFunctionName() + "(" + stateData1.joinVarArgs() + ");";
        }
        if (stateData instanceof LocalMethodStateData stateData1) {
            String ret = stateData1.getObjectName() + "." + stateData1.getFunctionName() + "(" + stateData1.getVarArgs() + ");";
            // When isIncludeIfNull is set, the call is guarded. The output then reads "if (c
            // !=null) c.reset();", so teardown of a field that was never assigned does not throw.
            return stateData1.isIncludeIfNull() ? "if (" + stateData1.getObjectName() + " !=null) " + ret : ret;
        }
        return null;
    }


    /**
     * Adds the empty test method for one path, with its marker comment, disable annotation, test
     * annotation and throws clause. The body is filled later by renderSetupMethods,
     * renderTestBodies or renderTeardownMethods, which look the method up by the same path name.
     */
    @Override
    public void renderTestMethod(PathInputLevelGenerationData pathLevelGenerationData) {
        // Deleted paths and paths ignored by the system get no method at all. Later body rendering
        // for them therefore finds no method and does nothing.
        if (pathLevelGenerationData.getInput().isDeleted() || pathLevelGenerationData.getInput().isIgnoredBySystem()) {
            return;
        }
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        ClassUtil classUtil = new ClassUtil(classLoader);
        MethodDeclaration methodDeclaration;
        // Uses the template's access modifier when one is set. Otherwise the method is added
        // through the single-argument overload.
        if (testTemplate.getMethodAccessModifier() != null) {
            methodDeclaration = generationContext.getClassOrInterfaceDeclaration().addMethod(pathLevelGenerationData.getPathName(), testTemplate.getMethodAccessModifier());
        } else {
            methodDeclaration = generationContext.getClassOrInterfaceDeclaration().addMethod(pathLevelGenerationData.getPathName());
        }
        // The marker "Ixnevio generated method id: ${id}" is placed on the first method with this
        // path name, read back from the class declaration.
        generationContext.getClassOrInterfaceDeclaration().getMethodsByName(pathLevelGenerationData.getPathName()).get(0).setLineComment("Ixnevio generated method id: ${" + pathLevelGenerationData.getPathIdentifier() + "}");

        // Must run before the isDisabled check below, because it can switch the input to disabled.
        applyDisabledStatus(pathLevelGenerationData);

        if (pathLevelGenerationData.getInput().isDisabled()) {
            ImportManager.addImportIfNeeded(getIgnoreAnnotation(), generationContext);
            // A blank reason gives a bare ignore annotation. Otherwise the reason is wrapped in
            // double quotes as the annotation's value, e.g. reason slow gives value "slow".
            if (StringUtils.isBlank(pathLevelGenerationData.getInput().getDisabledReason())) {
                methodDeclaration.addAnnotation(typeNameResolver.resolveTypeName(getIgnoreAnnotation(), generationContext));
            } else {
                methodDeclaration.addAndGetAnnotation(typeNameResolver.resolveTypeName(getIgnoreAnnotation(), generationContext)).addPair("value", "\"" + pathLevelGenerationData.getInput().getDisabledReason() + "\"");
            }
        }

        // add import for the dependent annotation
        ImportManager.addImportIfNeeded(getTestAnnotation(), generationContext);
        // Every rendered test method gets the test annotation, disabled or not. Its import is
        // registered first, so the type name resolver can pick the name form to write.
        methodDeclaration.addAnnotation(typeNameResolver.resolveTypeName(getTestAnnotation(), generationContext));

        // Each exception name recorded for the path is loaded through the class loader. Names that
        // cannot be loaded, or that are not Throwable subtypes, are left out of the throws clause.
        generationContext.findPathOutputByIdentifier(pathLevelGenerationData).getExceptionsThrown().forEach(exception -> {
            Class<?> exceptionClass = classUtil.getClass(exception);
            if (exceptionClass != null && Throwable.class.isAssignableFrom(exceptionClass)) {
                methodDeclaration.addThrownException(exceptionClass);
            }
        });
    }

    /**
     * Recomputes the disabled flag, unless the user has set it by hand. It also copies the path
     * output's comment-generated-test flag onto the generation data.
     */
    private void applyDisabledStatus(PathInputLevelGenerationData inputLevelGenerationData) {
        PathOutputData pathOutputByIdentifier = generationContext.findPathOutput(inputLevelGenerationData.getPathIdentifier());
        if (!inputLevelGenerationData.getInput().isDisabledStatusUpdatedByUser()) {
            // The flag is ORed with its current value. An input that is already disabled stays
            // disabled even when none of the three path problems are present.
            boolean disabledTest = inputLevelGenerationData.getInput().isDisabled() || pathOutputByIdentifier.isAddCommentProblemNotSolved() || pathOutputByIdentifier.hasVariablesCouldNotBeIsolated() || pathOutputByIdentifier.isToDoCommentOnAssertStatements();
            inputLevelGenerationData.getInput().setDisabled(disabledTest);
        }
        // Set on every call, whether or not the user has changed the disabled status.
        inputLevelGenerationData.setCommented(pathOutputByIdentifier.isCommentGeneratedTest());
    }

    /**
     * Setup and test bodies use the same rendering. The returned method declaration is not needed
     * here.
     */
    @Override
    public void renderSetupMethods(PathInputLevelGenerationData pathLevelGenerationData, List<Statement2> statements) {
        renderMethodBody(pathLevelGenerationData, statements);
    }


    @Override
    public void renderTestBodies(PathInputLevelGenerationData pathLevelGenerationData, List<Statement2> statements) {
        renderMethodBody(pathLevelGenerationData, statements);
    }

    @Override
    public void renderTeardownMethods(PathInputLevelGenerationData pathInputLevelGenerationData, List<Statement2> statements) {
        // Null means no method with this path name exists, and then no branch comment is added.
        MethodDeclaration methodDeclaration = renderMethodBody(pathInputLevelGenerationData, statements);
        if (methodDeclaration != null) {
            PathOutputData pathOutputData = generationContext.findPathOutputByIdentifier(pathInputLevelGenerationData);
            addBranchComment(pathOutputData, methodDeclaration);
        }
    }

    /**
     * Creates the compilation unit and class declaration and stores both on the output. The
     * template's file name minus ".java" becomes the class name, e.g. XTest.java gives XTest.
     */
    @Override
    public void renderTestClass(TestOutputData output, TestGenerationData input) {
        String unitTestSuffix = TestClassUtil.getFileName(output.getClassBeingTest(), testTemplate.getUnitTestLibraryTemplate());
        String testClassName = unitTestSuffix.replace(".java", "");

        // The class access modifier comes from the class-level mock settings of the input.
        AccessSpecifier access = input.getClassLevelGenerationData().getMock().getSettings().getClassAccessModifier();
        CompilationUnit packageName = createCompilationUnit(access, testClassName);
        ClassOrInterfaceDeclaration classOrInterfaceDeclaration = findClassDeclaration(packageName, testClassName);
        output.setCompilationUnit(packageName);
        output.setClassOrInterfaceDeclaration(classOrInterfaceDeclaration);
    }

    @Override
    public String renderStatementAs(StateData statementState, String statement) {
        if (statementState instanceof ReadMethodTodoStateData stateData && statement != null) {
            // fills the placeholder with the read method name
            statement = statement.replace("{}", stateData.getReadMethodName());
        }
        return statement;
    }

    /**
     * Always null; this renderer emits no separate exception-thrown text.
     */
    @Override
    public String renderExceptionThrownStatement(StateData exceptionThrownStatementBuilder) {
        return null;
    }

    /**
     * Adds a mock field to the class declaration, using the template's mock class as the
     * annotation type. The null return means no text.
     */
    @Override
    public String renderMockFields(StateData stateData) {
        TestBodyGenerator testBodyGenerator = new TestBodyGenerator(classLoader);
        testBodyGenerator.addFieldDeclaration(stateData, generationContext, testTemplate.mockClass());
        return null;
    }

    /**
     * The injected target field is only added when the template has an inject-mocks class. With
     * none, this does nothing.
     */
    @Override
    public String renderTarget(StateData stateData) {
        if (testTemplate.injectMocksClass() != null) {
            TestBodyGenerator testBodyGenerator = new TestBodyGenerator(classLoader);
            testBodyGenerator.addInjectedField(stateData, generationContext, testTemplate.injectMocksClass());
        }
        return null;
    }

    /**
     * Builds a local mock declaration. For example, class Foo, var foo and no uuid give "Foo foo =
     * mock(Foo.class);". With uuid u it gives "Foo foo = mock(Foo.class,"u");".
     */
    @Override
    public String renderMockVariable(StateData mockRenderer) {
        if (mockRenderer instanceof MockStateData stateData) {
            return Strings.concat(stateData.getSimpleClassName(), " ", stateData.getMockVarName(), " = mock(",
                    stateData.getMockClassName(), ".class", stateData.getUuid() == null ? "" : ",\"" +
                            stateData.getUuid() + "\"", ");");
        }
        return null;
    }

    /**
     * Only direct field assignments are rendered, e.g. owner t, field count and value 3 give
     * "t.count = 3;". Other state types yield null.
     */
    @Override
    public String renderStatement(StateData stateData) {
        if (stateData instanceof FieldAccessStateData fieldAccessStateData) {
            return Strings.concat(fieldAccessStateData.getOwnerInstance(), ".", fieldAccessStateData.getFieldName(),
                    " = ", fieldAccessStateData.getFieldValue(), ";");
        }
        return null;
    }

    /**
     * Maps each creation-style state type to one line of Java source, choosing the form by
     * instanceof checks. Combinations that match no branch fall through to the final null.
     */
    @Override
    public String renderObjectCreationStatement(StateData stateData) {
        if (stateData instanceof ObjectStateData data) {
            String args = TestBodyGenerator.joinArguments(data.getVarArgs());
            String objClass = data.getObjClass();
            String generic = "";
            // With a generic type, the declared type becomes the full generic type string. The
            // constructor gets the diamond "<>", except for array content, where "<>" would not be
            // valid after an array type.
            if (data.getGenericType() != null) {
                objClass = ClassUtil.typeToString(data.getObjClass(), data.getGenericType(), new TestClassNameExtractor(classLoader, generationContext));
                generic = data.isArrayContent() ? "" : "<>";
            }
            // Spies take their own path, where the wrapper call comes from operatorOrSetterName.
            if (data.isSpy()) {
                return buildObjectCreation(data, args);
            } else if (data.getOperatorOrSetterName().equals("=")) {
                if (data.isNewObject()) {
                    // Argument text beginning with "{" is an array initializer. It is appended
                    // without parentheses, giving "X[] a = new X[]{1, 2};" rather than a
                    // constructor call.
                    if (!args.isEmpty() && args.charAt(0) == '{') {
                        return Strings.concat(objClass, " ", data.getObjName(), " = new ", data.getClassNameOrValue() + generic, args, ";");
                    } else {
                        return Strings.concat(objClass, " ", data.getObjName(), " = new ", data.getClassNameOrValue() +
                                generic, "(", args, ")", ";");
                    }
                } else {
                    // The value "NULL", checked case-sensitively, becomes a literal null.
                    if (data.getClassNameOrValue().equals("NULL")) {
                        return Strings.concat(objClass, " ", data.getObjName(), " = null", ";");
                    }
                    // With arguments, the value is treated as something callable. Value f.create
                    // with arguments x gives "Foo foo=f.create(x);"; the missing spaces do not
                    // matter once the text is parsed.
                    if (CollectionUtils.isNotEmpty(data.getVarArgs())) {
                        return Strings.concat(objClass, " ", data.getObjName(), "=", data.getClassNameOrValue(), "(", args,
                                ")", ";");
                    }
                    return Strings.concat(objClass, " ", data.getObjName(), "=", data.getClassNameOrValue(), ";");
                }
            } else if (data.isSetter()) {
                // Setter form: object p, setter setName and value v give "p.setName(v);".
                return Strings.concat(data.getObjName(), ".", data.getOperatorOrSetterName(), "(", data.getClassNameOrValue(), ");");
            } else if (data.getOperatorOrSetterName().equalsIgnoreCase("NULL")) {
                // Uses the plain object class, not the generic form built above.
                return Strings.concat(data.getObjClass(), " ", data.getObjName(), " = null;");
            }
        } else if (stateData instanceof CollectionInitTestStateData data) {
            // The collection type is compared in upper case, but the function names in the inner
            // switches are compared case-sensitively. An unmatched function name breaks out, and
            // the method returns null.
            switch (data.getCollectionType().toUpperCase()) {
                case "LIST":
                    switch (data.getFunctionName()) {
                        case "new":
                            // The implementation is formed by prefixing the declared type, e.g.
                            // type List gives "new ArrayList<>(values);".
                            return Strings.concat(StringUtils.stripToEmpty(data.getCollectionTypeDeclaration()),
                                    " ", StringUtils.stripToEmpty(data.getVariableName()), " = new ",
                                    "Array" + StringUtils.stripToEmpty(data.getCollectionType()),
                                    "<>", "(", data.getValuesList(), ");");
                        case "add":
                            return Strings.concat(StringUtils.stripToEmpty(data.getVariableName()), ".", "add(",
                                    data.getValuesList(), ");");
                        case "of":
                            // An empty values text or the literal "null" gives an empty ArrayList.
                            // Otherwise the values pass through the language level's list-of call
                            // and are copied into a new ArrayList, so the test gets a list it can
                            // change.
                            if ((StringUtils.isEmpty(data.getValuesList())) || ("null".equals(data.getValuesList()))) {
                                return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                        " = ", "new ArrayList<>();");
                            } else {
                                return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                        " = ", "new ArrayList<>(" + getLanguageLevelTemplate().
                                                listOf(generationContext) + "(", data.getValuesList(), "));");
                            }
                        case "iterator":
                            // Here the values text holds the source expression, e.g. "Iterator<X>
                            // it = items.iterator();".
                            return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                    " = ", data.getValuesList(), ".iterator();");
                        default:
                            break;
                    }
                    break;
                case "SET":
                    switch (data.getFunctionName()) {
                        case "new":
                            // Type Set gives "new HashSet<>(values)". Unlike the list case, "of"
                            // below only tests for an empty values text, not for "null".
                            return Strings.concat(StringUtils.stripToEmpty(data.getCollectionTypeDeclaration()),
                                    " ", StringUtils.stripToEmpty(data.getVariableName()), " = new ",
                                    "Hash" + StringUtils.stripToEmpty(data.getCollectionType()),
                                    "<>", "(", data.getValuesList(), ");");
                        case "of":
                            if (StringUtils.isEmpty(data.getValuesList())) {
                                return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                        " = ", "new " + "HashSet" + "<>();");
                            } else {
                                return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                        " = ", "new HashSet<>(" + getLanguageLevelTemplate().
                                                setOf(generationContext) + "(", data.getValuesList(), "));");
                            }
                        default:
                            break;
                    }
                    break;
                case "MAP":
                    switch (data.getFunctionName()) {
                        case "new":
                            return Strings.concat(StringUtils.stripToEmpty(data.getCollectionTypeDeclaration()),
                                    " ", StringUtils.stripToEmpty(data.getVariableName()), " = new ",
                                    "Hash" + StringUtils.stripToEmpty(data.getCollectionType()),
                                    "<>", "(", data.getValuesList(), ");");
                        case "ofEntries":
                            // The language level template builds the whole entries expression from
                            // the values text. That expression is copied into a new HashMap.
                            if (StringUtils.isEmpty(data.getValuesList())) {
                                return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                        " = ", "new " + "HashMap" + "<>();");
                            } else {
                                return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                        " = ", "new HashMap<>(", getLanguageLevelTemplate().
                                                mapOfEntries(generationContext, data.getValuesList()), ");");
                            }
                        case "put":
                            // One entry per statement: the values text holds both key and value,
                            // e.g. "m.put(k, v);".
                            return Strings.concat(data.getVariableName(), ".", "put(", data.getValuesList(), ");");
                        default:
                            break;
                    }
                    break;
                case "QUEUE":
                    if (data.getFunctionName().equals("new")) {
                        // The ArrayDeque import is registered before the text is returned, because
                        // the rendered line names the class without a package.
                        new ImportManager(classLoader).addTypeIfNeeded("java.util.ArrayDeque", generationContext);
                        if (data.getValuesList().isBlank()) {
                            return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                    " = ", "new ArrayDeque<>();");
                        } else {
                            return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                    " = ", "new ArrayDeque<>(", getLanguageLevelTemplate().
                                            listOf(generationContext) + "(", data.getValuesList(), "));");
                        }
                    }
                    break;
                case "BLOCKINGQUEUE":
                case "LINKEDBLOCKINGQUEUE":
                    if (data.getFunctionName().equals("new")) {
                        // Both blocking queue spellings give an empty LinkedBlockingQueue,
                        // whatever the values text holds.
                        return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                                " = ", "new LinkedBlockingQueue<>();");
                    }
                    break;
                case "ENUMSET":
                    // Matched for any function name. It always gives an empty EnumSet of the enum
                    // type, and the values text is not used.
                    return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                            " = ", "EnumSet.noneOf(", data.getEnumSetType(), ".class);");
                case "IMMUTABLELIST":
                    // The language level template produces the immutable list expression from the
                    // stripped values.
                    return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                            " = ", getLanguageLevelTemplate().
                                    immutableList(StringUtils.stripToEmpty(data.getValuesList())), ";");
                case "IMMUTABLEMAP":
                    return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                            " = ", "ImmutableMap.ofEntries(", StringUtils.stripToEmpty(data.getValuesList()), ");");
                default:
                    // Any other collection type is constructed directly, adding "<>" only when it
                    // has generics. For example, LinkedList with generics gives "new
                    // LinkedList<>(values);".
                    return Strings.concat(data.getCollectionTypeDeclaration(), " ", data.getVariableName(),
                            " = new ", data.getCollectionType(), data.isHasGeneric() ? "<>" : "", "(", data.getValuesList()
                            , ");");
            }
        } else if (stateData instanceof InputStreamInitTestStateData data) {
            // Dispatches on the upper-cased declared stream type, and then on the case-sensitive
            // function name. Unmatched pairs fall through to null.
            switch (data.getInputStreamTypeDeclaration().toUpperCase()) {

                case "INPUTSTREAM":
                    switch (data.getFunctionName()) {
                        case "new":
                            return Strings.concat(StringUtils.stripToEmpty(data.getInputStreamTypeDeclaration()),
                                    " ", StringUtils.stripToEmpty(data.getVariableName()), " = new ",
                                    StringUtils.stripToEmpty(data.getInputStreamType()), "(", data.getValuesList()
                                    , ");");
                        case "write":
                            return Strings.concat(StringUtils.stripToEmpty(data.getVariableName()), ".", "write(",
                                    data.getValuesList(), ");");
                        default:
                            break;
                    }
                    break;
                case "BYTEARRAYOUTPUTSTREAM":
                    switch (data.getFunctionName()) {
                        case "new":
                            return Strings.concat(StringUtils.stripToEmpty(data.getInputStreamTypeDeclaration()),
                                    " ", StringUtils.stripToEmpty(data.getVariableName()), " = new ",
                                    StringUtils.stripToEmpty(data.getInputStreamType()), "(", data.getValuesList()
                                    , ");");
                        case "writeBytes":
                            // The language level template supplies everything after the dot for
                            // writeBytes, given the length and the values.
                            return Strings.concat(StringUtils.stripToEmpty(data.getVariableName()), ".",
                                    getLanguageLevelTemplate().byteOutputStreamWriteBytes(data.getLength(), data.getValuesList()));
                        case "write":
                            return Strings.concat(StringUtils.stripToEmpty(data.getVariableName()), ".", "write(",
                                    data.getValuesList(), ");");
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (stateData instanceof ObjectBuilderStateData data) {
            // Builder chains: every map entry becomes one ".key(value)" call, in the map's
            // iteration order, e.g. "Foo foo = Foo.builder().a(1).build();".
            String rt = Strings.concat(data.getSimpleClassName(), " ", data.getVarName(), " = ",
                    data.getSimpleClassName(), ".builder()");

            Map<String, String> builderData = data.getBuilderContents();
            StringBuilder sb = new StringBuilder();
            sb.append(rt);
            for (Map.Entry<String, String> entry : builderData.entrySet()) {
                sb.append(Strings.concat(".", entry.getKey(), "(" + entry.getValue() + ")"));
            }
            sb.append(".build();");
            return sb.toString();
        } else if (stateData instanceof ObjectCallDefaultTestJunitStateData data) {
            // Without a simple class name, no type is declared and only the call is rendered.
            if (data.getSimpleClassName() != null) {
                // For generic results the generics text is kept as given, e.g. "List<String> r =
                // svc.find(a);". An empty var name gives a bare call.
                if (data.isGeneric()) {
                    if (StringUtils.isNotEmpty(data.getVarName())) {
                        return Strings.concat(data.getSimpleClassName(), data.getGenerics(), " ", data.getVarName(), " = ",
                                data.getObjectName(), ".", data.getMethodName(), "(",
                                TestBodyGenerator.joinArguments(data.getParams()), ");");
                    } else {
                        return Strings.concat(data.getObjectName(), ".", data.getMethodName(), "(",
                                TestBodyGenerator.joinArguments(data.getParams()), ");");
                    }
                }
                // Non-generic results drop a generics text that is exactly "<>", since a diamond
                // is not valid on a declared type.
                if (StringUtils.isNotEmpty(data.getVarName())) {
                    return Strings.concat(data.getSimpleClassName(),
                            "<>".equals(data.getGenerics()) ? "" : data.getGenerics(),
                            " ", data.getVarName(), " = ", data.getObjectName(), ".", data.getMethodName(),
                            "(", TestBodyGenerator.joinArguments(data.getParams()), ");");
                } else {
                    return Strings.concat(data.getObjectName(), ".", data.getMethodName(),
                            "(", TestBodyGenerator.joinArguments(data.getParams()), ");");
                }
            } else {
                return Strings.concat(data.getObjectName(), ".", data.getMethodName(),
                        "(", TestBodyGenerator.joinArguments(data.getParams()), ");");
            }
        } else if (stateData instanceof StaticMethodStateData data) {
            // The function name is used as the variable name and the joined arguments as its
            // value. The nested statements are rendered through this renderer and appended
            // directly, with no separator.
            String content = Strings.concat(data.getSimpleClassName(), " ", data.getFunctionName(), " = ", data.joinVarArgs(), ";");
            if (!data.getStatements().isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append(content);
                for (Statement2 statement2 : data.getStatements()) {
                    sb.append(statement2.render(this));
                }
                content = sb.toString();
            }
            return content;
        } else if (stateData instanceof ObjectCreationStateData data) {
            // A composite creation is just its nested statements concatenated.
            // addStatementsToMethod splits this text on ";" again.
            StringBuilder sb = new StringBuilder();
            for (Statement2 statement2 : data.getStatements()) {
                sb.append(statement2.render(this));
            }
            return sb.toString();
        } else if (stateData instanceof ObjectCallStateData data) {
            // Without an HTTP method the call is "Cls r = obj.fn(args);". With one, the request
            // expression is built from the method and the quoted URL. The closing text then comes
            // only from the content and content type values.
            if (data.getHttpMethod() == null) {
                return Strings.concat(data.getObjectClass(), " ", data.getVarName(), " = ", data.getInvokedObjectName(), ".", data.getInvokedFunctionName(), "(", TestBodyGenerator.joinArguments(data.getParams()), ");");
            } else {
                return Strings.concat(data.getObjectClass(), " ", data.getVarName(), " = ", data.getInvokedObjectName(), ".", data.getInvokedFunctionName(), "("
                        , data.getHttpMethod(), "(\"", data.getUrlFromAnnotation(), "\")", data.getContent(), data.getContentType());
            }
        } else if (stateData instanceof IteratorStateData iteratorStateData) {
            // Declares an iterator over an existing variable, e.g. "Iterator<X> it =
            // items.iterator();".
            return Strings.concat(iteratorStateData.getObjectType(), " ", iteratorStateData.getVariableName(), " = ", iteratorStateData.getInvokedVariable(), ".", "iterator();");
        }
        return null;
    }

    /**
     * Spy creation: the wrapper named by operatorOrSetterName encloses the creation or factory
     * call. For example, class Foo, name foo, wrapper spy and args a give "Foo foo=spy(new
     * Foo(a));".
     */
    private String buildObjectCreation(ObjectStateData data, String args) {
        String invocation;
        String arguments = Strings.concat("(", args, ")");
        // With a method name, the object comes from a call on the class, e.g. "Foo.create(a)",
        // instead of a constructor.
        if (data.getMethodName() != null) {
            invocation = Strings.concat(data.getClassNameOrValue(), ".", data.getMethodName(), arguments);
        } else {
            invocation = Strings.concat("new ", data.getClassNameOrValue(), arguments);
        }
        String classDeclaration = data.getOperatorOrSetterName();
        return Strings.concat(data.getObjClass(), " ", StringUtils.stripToEmpty(data.getObjName()), "=", classDeclaration
                , "(", invocation, ");");
    }


    /**
     * Renders static-mock resources and whole try-with-resources blocks. Each resource line ends
     * in ";\n", which Java allows even after the last resource.
     */
    @Override
    public String renderTryCatchStatement(StateData stateData) {
        if (stateData instanceof TryCatchStateData data) {
            // Recording the need for real calls in the context map by path identifier lets other
            // steps see that this path's static mock calls through to the real methods.
            if (data.isNeedRealCalls()) {
                generationContext.getNeedsRealCallByPathIdentifierMap().put(data.getPathIdentifier(), true);
                return Strings.concat("MockedStatic<", data.getClassName(), "> ",
                        data.getVariableBaseName(), " = mockStatic(", data.getClassName(), ".class, CALLS_REAL_METHODS", ");\n");
            } else {
                return Strings.concat("MockedStatic<", data.getClassName(), "> ",
                        data.getVariableBaseName(), " = mockStatic(", data.getClassName(), ".class", ");\n");
            }
        } else if (stateData instanceof TryCatchBlockStateData data) {
            // Every resource statement is rendered through this renderer and concatenated. The
            // joined text is trimmed at the end.
            List<String> resources = new ArrayList<>();
            for (Statement2 statement2 : data.getVariables()) {
                resources.add(statement2.render(this));
            }
            List<String> bodyStatements = new ArrayList<>();
            List<String> whenFollowUp = new ArrayList<>();

            // Must run before the loop below. It sets the skip flags that the loop reads, and
            // returns the null declarations for missing return variables, which are placed first
            // in the block.
            List<Statement2> missingStatements = resolveStatementOrder(data.getPathStatements(), generationContext.findPathOutput(data.getPathIdentifier()));
            for (Statement2 statement2 : missingStatements) {
                addStatementWithComment(statement2, bodyStatements);
            }
            Set<String> whenSetupStatements = new HashSet<>();
            for (Statement2 statement2 : data.getPathStatements()) {
                if (statement2 instanceof NamedAssertStatement) {
                    addStatementWithComment(statement2, bodyStatements);
                } else if (statement2 instanceof WhenStatement && statement2.getStateData() instanceof WhenStatementStateData stateData
                        && stateData.getInputParameter().getValue() != null) {
                    // Stubbings are deduplicated by their call description. A stubbing whose input
                    // parameter value is null falls to the last branch and is always added.
                    String referenceName = describeWhenCall(stateData);
                    // each stubbed call is rendered only once, skipped ones are left out
                    if (!stateData.isSkip() && !whenSetupStatements.contains(referenceName)) {
                        addStatementWithComment(statement2, bodyStatements);
                        whenSetupStatements.add(referenceName);
                    }
                } else {
                    // Assertions and all other statements are added in their original order.
                    addStatementWithComment(statement2, bodyStatements);
                }
            }
            String body = String.join("\n", bodyStatements);
            String whenFollowUpString = String.join("\n", whenFollowUp);
            // The block reads "try( resources ) {", then the body lines, a newline, the follow-up
            // text and "}".
            return Strings.concat("try( ", String.join("", resources).trim(), " ) {\n", body, "\n", whenFollowUpString, "}");
        }
        return null;
    }

    /**
     * Renders a statement into the body list, preceded by its comment lines. The comment is only
     * kept when the rendered text is not blank, but the text itself is always added.
     */
    private void addStatementWithComment(Statement2 statement2, List<String> bodyStatement) {
        String statementAsString = statement2.render(this);
        if (StringUtils.isNotBlank(statementAsString)) {
            addCommentLines(statement2.getComment(), bodyStatement);
        }
        bodyStatement.add(statementAsString);
    }

    /**
     * Each line of a multi-line comment becomes its own entry, so it lines up with the newline
     * join of the body.
     */
    private void addCommentLines(String comment, List<String> body) {
        if (StringUtils.isNotBlank(comment)) {
            body.addAll(Arrays.asList(comment.split("\\n")));
        }
    }

    /**
     * Builds a one-class source text, e.g. "public class XTest { }", or "class XTest { }" for no
     * access specifier. That text is parsed to get a compilation unit.
     */
    private CompilationUnit createCompilationUnit(AccessSpecifier accessSpecifier, String testClassName) {
        CompilationUnit compilationUnit;
        String className = (accessSpecifier == AccessSpecifier.NONE ? "class " :
                accessSpecifier.asString() + " class ") + testClassName + " { }";
        Optional<CompilationUnit> parsedCompilationUnit = new JavaParser().parse(className).getResult();
        if (parsedCompilationUnit.isPresent()) {
            compilationUnit = parsedCompilationUnit.get();
            // The package and the import of the class under test are only set when the context has
            // a package name. A class in the default package gets neither.
            if (StringUtils.isNotEmpty(generationContext.getPackageName())) {
                compilationUnit.setPackageDeclaration(generationContext.getPackageName());
                String classBeingTest = generationContext.getPackageName() + "." + generationContext.getClassBeingTest();
                // register the class under test as a type reference before importing it
                TypeReference.getOrCreate(classBeingTest, generationContext);
                compilationUnit.addImport(classBeingTest);
            }
        } else {
            // Parsing a generated class header should not fail. If it does, generation stops here
            // rather than continuing without a compilation unit.
            throw new IllegalStateException("Fail to generate compilation unit");
        }
        return compilationUnit;
    }

    /**
     * Returns the class just parsed by name, or throws when no class of that name is in the unit.
     */
    private ClassOrInterfaceDeclaration findClassDeclaration(CompilationUnit compilationUnit, String testClassName) {
        Optional<ClassOrInterfaceDeclaration> classNameOpt = compilationUnit.getClassByName(testClassName);
        if (classNameOpt.isPresent()) {
            return classNameOpt.get();
        }
        throw new IllegalStateException("Class not found");
    }


    /**
     * Fills the method created by renderTestMethod, found by path name. It returns null when no
     * such method exists.
     */
    private MethodDeclaration renderMethodBody(PathInputLevelGenerationData pathLevelGenerationData, List<Statement2> statements) {
        Optional<MethodDeclaration> methodOpt = generationContext.getClassOrInterfaceDeclaration().getMethodsByName(pathLevelGenerationData.getPathName()).stream().findFirst();
        if (methodOpt.isPresent()) {
            MethodDeclaration methodDeclaration = methodOpt.get();
            Set<String> rendered = new HashSet<>();
            // The extra null declarations for missing stubbing return variables are added first,
            // so they are declared before the stubbings that use them.
            List<Statement2> lst = resolveStatementOrder(statements, generationContext.findPathOutput(pathLevelGenerationData.getPathIdentifier()));
            addStatementsToMethod(pathLevelGenerationData, lst, methodDeclaration, rendered);
            // Both passes share the rendered set, so recorded texts are not added twice across the
            // passes.
            addStatementsToMethod(pathLevelGenerationData, statements, methodDeclaration, rendered);
            return methodDeclaration;
        }
        return null;
    }

    /**
     * Renders each statement and adds it as one or more parsed statements. A comment-only
     * statement attaches its comment to the last statement.
     */
    private void addStatementsToMethod(PathInputLevelGenerationData pathLevelGenerationData, List<Statement2> statements, MethodDeclaration methodDeclaration, Set<String> rendered) {
        for (Statement2 statement : statements) {
            String input = statement.render(this);
            // Only texts already recorded by recordStatementKey are skipped, and only statements
            // whose state data reports isEmpty() get recorded.
            if (!rendered.contains(input)) {
                String currentComment = statement.getComment();
                // These two state types can render several statements in one text, so they go
                // through the splitting path.
                if (statement.getStateData() instanceof ObjectCreationStateData || statement.getStateData() instanceof InputStreamInitTestStateData) {
                    addStatementsWithComment(pathLevelGenerationData, methodDeclaration, input, currentComment);
                } else if (StringUtils.isNotEmpty(input)) {
                    // A text that is empty but has a comment still reaches the next branch. That
                    // keeps a comment-only statement visible.
                    addSingleStatement(pathLevelGenerationData, methodDeclaration, input, currentComment);
                } else if (StringUtils.isNotBlank(currentComment)) {
                    addCommentToLastStatement(methodDeclaration, currentComment);
                }
                recordStatementKey(rendered, statement, input);
            }
        }
    }

    /**
     * Splits a multi-statement text on ";" and re-terminates each piece, e.g. "A a = x;B b = y;"
     * gives "A a = x;" and "B b = y;". String.split drops trailing empty pieces.
     */
    private void addStatementsWithComment(PathInputLevelGenerationData pathLevelGenerationData, MethodDeclaration methodDeclaration, String input, String currentComment) {
        for (String string : input.split(";")) {
            Statement statement = parseStatement(string + ";", pathLevelGenerationData.getPathName());
            // The comment goes only on the first piece that parses. It is then cleared so the
            // later pieces stay uncommented.
            if (statement != null && StringUtils.isNotBlank(currentComment)) {
                setStatementComment(statement, currentComment);
                currentComment = null;
            }
            // A piece equal to "null" is not added, nor is a piece that failed to parse.
            if (statement != null && string != null && !"null".equalsIgnoreCase(string)) {
                TestBodyGenerator.getMethodBody(methodDeclaration).addStatement(statement);
            }
        }
    }

    private void addSingleStatement(PathInputLevelGenerationData pathLevelGenerationData, MethodDeclaration methodDeclaration, String input, String currentComment) {
        Statement statement = parseStatement(input, pathLevelGenerationData.getPathName());
        if (statement != null && StringUtils.isNotBlank(currentComment)) {
            setStatementComment(statement, currentComment);
        }
        // A rendered "null;" is parsed but not added to the body.
        if (statement != null && !"null;".equalsIgnoreCase(input)) {
            TestBodyGenerator.getMethodBody(methodDeclaration).addStatement(statement);
        }
    }

    /**
     * The comment replaces any comment already on the last statement. With an empty body, it
     * becomes an orphan comment on the block instead.
     */
    private void addCommentToLastStatement(MethodDeclaration methodDeclaration, String currentComment) {
        BlockStmt methodBody = TestBodyGenerator.getMethodBody(methodDeclaration);
        NodeList<Statement> stmts = methodBody.getStatements();
        if (CollectionUtils.isNotEmpty(stmts)) {
            stmts.get(stmts.size() - 1).setComment(new EmptyBlockComment(currentComment));
        } else {
            methodBody.addOrphanComment(new EmptyBlockComment(currentComment));
        }
    }

    private void recordStatementKey(Set<String> rendered, Statement2 statement, String input) {
        if (statement.getStateData().isEmpty()) {
            rendered.add(input);
        }
    }

    /**
     * Any parse failure is logged with the path name and the class under test. It returns null, so
     * callers leave that statement out.
     */
    private Statement parseStatement(String input, String pathName) {
        try {
            return StaticJavaParser.parseStatement(input);
        } catch (RuntimeException e) {
            LOGGER.error("Fail to render the statement {} in testGenerator for test method {} of class {}",
                    input, pathName, generationContext.getClassBeingTest(), e);
        }
        return null;
    }

    /**
     * Adds "//" when the text has none anywhere, e.g. check becomes "//check".
     */
    public void setStatementComment(Statement statement, String comment) {
        if (!comment.contains("//")) {
            comment = Strings.concat("//", comment);
        }
        if (comment.contains("Assert statement(s)") && comment.contains("\n//TODO")) {
            comment = comment.replaceAll("\n//TODO", "\n        //TODO");
        }
        statement.setComment(new EmptyBlockComment(comment));
    }

    /**
     * Groups stubbings by call description and keeps one per call, marking the rest as skipped. It
     * merges the return values into the kept stubbing's multipleReturn and returns only the extra
     * null declarations it creates. For example, stubbings of repo.find(id) at positions 0 (index
     * 0, returns a) and 2 (index 1, returns b) keep position 2. Position 0 is skipped, and
     * position 2 gets [a, b].
     */
    private List<Statement2> resolveStatementOrder(List<Statement2> listOfStatement2, PathOutputData pathOutputData) {
        // Empty or null input gives an immutable empty list, so no skip flags are changed.
        if (CollectionUtils.isEmpty(listOfStatement2)) {
            return Collections.emptyList();
        }

        // existParamIndex holds the list position of the stubbing to keep for each call. body
        // holds each call's return objects keyed by input parameter index.
        Map<String, Integer> existParamIndex = new HashMap<>();
        Map<String, TreeMap<Integer, String>> body = new HashMap<>();
        AtomicInteger count = new AtomicInteger(0);
        listOfStatement2.forEach(statement2 -> {
            // The position counter advances for every statement, not only stubbings. Positions
            // therefore match the list indexes used in the second pass.
            if (statement2.getStateData() instanceof WhenStatementStateData stateData) {
                String exerciseMethodName = describeWhenCall(stateData);
                String returnObject = stateData.getReturnObject();
                Integer index = stateData.getInputParameter().getIndex();

                // The first occurrence is recorded, and it moves to the current position whenever
                // a new distinct return object appears. As a result, the last stubbing that adds a
                // new value is the one kept.
                if (!existParamIndex.containsKey(exerciseMethodName)) {
                    existParamIndex.put(exerciseMethodName, count.intValue());
                }

                // TreeMap keeps the returns sorted by parameter index. A later stubbing with the
                // same index overwrites the earlier value.
                TreeMap<Integer, String> temp = body.getOrDefault(exerciseMethodName, new TreeMap<>());
                if (temp.isEmpty()) {
                    temp.put(index, returnObject);
                } else {
                    if (!temp.containsValue(returnObject)) {
                        existParamIndex.put(exerciseMethodName, count.intValue());
                    }
                    temp.put(index, returnObject);
                }
                body.put(exerciseMethodName, temp);
            }
            count.incrementAndGet();
        });
        Map<String, List<String>> finalBody = new HashMap<>();
        body.forEach((exerciseMethodName, multipleReturnIndexWiseMap) -> {
            // Several distinct values keep every value in index order, duplicates included, e.g.
            // [a, b, a]. If all values are equal, they collapse to one, e.g. [a, a] gives [a].
            List<String> valueList = new ArrayList<>(multipleReturnIndexWiseMap.values());
            HashSet<String> set = new HashSet<>(multipleReturnIndexWiseMap.values());
            if (set.size() > 1) {
                finalBody.put(exerciseMethodName, valueList);
            } else {
                finalBody.put(exerciseMethodName, new ArrayList<>(set));
            }
        });

        List<Statement2> modified = new ArrayList<>();
        count.set(0);
        listOfStatement2.forEach(statement -> {
            if (statement.getStateData() instanceof WhenStatementStateData stateData) {
                String exerciseMethodName = describeWhenCall(stateData);
                // only the recorded occurrence of a call is kept, the others are marked as skipped
                if (count.intValue() != existParamIndex.get(exerciseMethodName)) {
                    // Skipped stubbings remain in the statement list. The try-block rendering
                    // omits them because of this flag.
                    stateData.setSkip(true);
                } else {
                    List<String> value = finalBody.get(exerciseMethodName);
                    // When the kept stubbing's current returns already end with the first merged
                    // value, that value is dropped so it is not listed twice. For example,
                    // existing [a] plus [a, b] gives [a, b].
                    if (!stateData.getMultipleReturn().isEmpty() && Objects.equals(stateData.getMultipleReturn().get(stateData.getMultipleReturn().size() - 1), value.get(0))) {
                        value.remove(0);
                    }
                    // Null entries are filled in before the values are appended, so the stubbing
                    // refers to the declared variable.
                    addMissingReturnVariables(pathOutputData, modified, stateData, value);
                    stateData.getMultipleReturn().addAll(value);
                }
            }
            count.incrementAndGet();
        });
        return modified;
    }

    private void addMissingReturnVariables(PathOutputData pathOutputData, List<Statement2> modified, WhenStatementStateData stateData, List<String> multipleReturn) {
        VariableNameGenerator variableNameGenerator = new VariableNameGenerator(classLoader);
        if (Objects.nonNull(multipleReturn)) {
            String newVariableName = null;
            for (int i = 1; i < multipleReturn.size(); i++) {
                if (multipleReturn.get(i) == null) {
                    if (stateData.getReturnType() != null) {
                        if (newVariableName != null) {
                            multipleReturn.set(i, newVariableName);
                        } else {
                            // Only null entries after the first are replaced, and only when the
                            // return type is known. The first null creates one variable and its
                            // null declaration; later nulls reuse it. For example, [a, null, null]
                            // becomes [a, n, n] with a single declaration of n.
                            String className = ClassUtil.extractClassName(stateData.getReturnType());
                            newVariableName = variableNameGenerator.generateNameWithSuffix(pathOutputData, ai.ixnevio.core.common.util.StringUtils.decapitalize(className), null);
                            multipleReturn.set(i, newVariableName);
                            ObjectCreationStatement objectCreationStatement = new ObjectCreationStatement(ObjectStateData.createNull(stateData.getReturnType(), newVariableName));
                            modified.add(objectCreationStatement);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds "ref.method(params)" from the reference name, the exercised method name and the
     * parameters text. Stubbings with equal text count as the same call.
     */
    private String describeWhenCall(WhenStatementStateData whenStatementStateData) {
        return Strings.concat(whenStatementStateData.getReferenceName(), ".", whenStatementStateData.getMethodExercised().getName(), "(", whenStatementStateData.getParameters(), ")");
    }

    /**
     * Stubbing text is built entirely by TestBodyGenerator. Non-stubbing state yields null.
     */
    @Override
    public String renderWhenStatement(StateData input) {
        if (input instanceof WhenStatementStateData stateData) {
            TestBodyGenerator testBodyGenerator = new TestBodyGenerator(classLoader);
            return testBodyGenerator.buildStubbing(stateData, generationContext);
        }
        return null;
    }


    private void addBranchComment(PathOutputData pathOutputData, MethodDeclaration methodDeclaration) {
        StringBuilder newComment = new StringBuilder();
        boolean multipleComments = false;
        // Each branch becomes a line "* (expression) : value". A branch evaluated inside another
        // method gets "  #  inside m method". Blank expressions are skipped, and the nine-space
        // continuations line up with the method body.
        if (!pathOutputData.getBranches().isEmpty()) {
            multipleComments = true;
            newComment.append("/*");
            StringBuilder sb = new StringBuilder(" Branches:\n         ");
            for (BranchExpression branchExpression : pathOutputData.getBranches()) {
                if (StringUtils.isNotBlank(branchExpression.getExpression())) {
                    String fromNestedMethod = branchExpression.getInternalMethodName() == null ? null : "  #  inside " + branchExpression.getInternalMethodName() + " method";
                    // Lines after the first line of a multi-line expression are each continued
                    // with "* " inside the same parentheses.
                    List<String> expressionLines = new ArrayList<>(Arrays.stream(branchExpression.getExpression().split("\n")).toList());
                    sb.append("* (").append(expressionLines.get(0));
                    expressionLines.remove(0);
                    if (!expressionLines.isEmpty()) {
                        expressionLines.forEach(line -> sb.append("\n         ").append("* ").append(line));
                    }
                    sb.append(") : ").append(branchExpression.isEvaluatedAs()).append((fromNestedMethod == null) ? "" : fromNestedMethod).append("\n         ");

                }
            }
            newComment.append(sb);
        }


        // The help text is added when the path's problem is unsolved or some variables could not
        // be isolated. The comment is opened here if no branches opened it.
        if (pathOutputData.isAddCommentProblemNotSolved() || pathOutputData.hasVariablesCouldNotBeIsolated()) {
            if (!multipleComments) {
                multipleComments = true;
                newComment.append("/*");
            }
            if (!newComment.isEmpty()) {
                newComment.append("*");
            }
            newComment.append("\n         ").append("* TODO: Help needed!");
            // When variables could not be isolated, their list and the suggestions are shown.
            // Otherwise only the adjustment hint is given.
            if (pathOutputData.hasVariablesCouldNotBeIsolated()) {
                newComment.append(" This method is not unit testable!").append("\n         ").append("*  Following variables could not be isolated/mocked: ").append(pathOutputData.getVariablesCouldNotBeIsolated()).append("\n         ").append("*  Suggestions:").append("\n         ").append("*  You can change the initialization of above variables and make it injectable or").append("\n         ").append("*  adjust the input/test parameter values manually to satisfy the requirements of the given test scenario.");
            } else {
                newComment.append(" Please adjust the input/test parameter values manually to satisfy the requirements of the given test scenario.");
            }
            newComment.append("\n         ").append("*  The test code, including the assertion statements, has been successfully generated.").append("\n         ");
        }
        // Closes the block only when one was opened, i.e. when there are branches or help text.
        if (multipleComments) {
            newComment.append("*/");
        }
        NodeList<Statement> statements = TestBodyGenerator.getMethodBody(methodDeclaration).getStatements();
        // An empty body gets no comment. Otherwise the first statement's existing comment, in
        // printed form, is appended after the new block, and the trimmed result replaces it.
        if (!newComment.isEmpty() && statements.isNonEmpty()) {
            statements.get(0).getComment().ifPresent(comment -> newComment.append("\n         ").append(comment));
            statements.get(0).setComment(new EmptyBlockComment(newComment.toString().trim()));
        }
    }

}
