/*
 * Renders generated-test data into Java source. It adds imports, fields, annotations and lifecycle
 * methods to the JavaParser compilation unit and class declaration held by TestOutputData, and
 * turns Mockito stubbing, verification and assertion state objects into statement strings. Most
 * entry points take a StateData and dispatch on its runtime subtype; they return null, or change
 * nothing, when the subtype does not match. String builders splice state-data pieces in as-is, so
 * every piece must already be valid source text. Per-path results, such as the variables and
 * path-level statements made while converting method inputs, are written into the PathOutputData
 * passed in.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.renderer.bean.AbstractTestRenderer;
import ai.ixnevio.core.generator.renderer.bean.TestRenderer;
import ai.ixnevio.core.generator.statements.ObjectCreationTestStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.AssertAllStateData;
import ai.ixnevio.core.generator.statements.bean.AssertExceptionThrownJunit4StateData;
import ai.ixnevio.core.generator.statements.bean.AssertExceptionThrownSpringWebMvcStateData;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.statements.bean.FieldStateData;
import ai.ixnevio.core.generator.statements.bean.ImportStateData;
import ai.ixnevio.core.generator.statements.bean.JsonPathIsStatementStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectCallDefaultTestJunitStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectStateData;
import ai.ixnevio.core.generator.statements.bean.StateData;
import ai.ixnevio.core.generator.statements.bean.TargetStateData;
import ai.ixnevio.core.generator.statements.bean.VerifiedDependencyStateData;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.generator.variables.MockedVariable;
import ai.ixnevio.core.generator.variables.VariableUtil;
import ai.ixnevio.core.parser.IntegrationTestSuggestionProvider;
import ai.ixnevio.core.parser.asm.metadata.MethodParameterMetadata;
import ai.ixnevio.core.smt.z3.expression.PackagesToNotMock;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NormalAnnotationExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Strings;

/**
 * Lombok's UtilityClass adds a private constructor that throws, so the class cannot be
 * instantiated; callers only use the static members.
 */
@UtilityClass
public final class RenderUtil {

    public static final String TIMEOUT_5S = "5";

    /**
     * The same five-second limit written in milliseconds, as text.
     */
    public static final String TIMEOUT_5S_IN_MILIS = "5000";

    /**
     * Adds compilation-unit imports for an ImportStateData and ignores any other StateData. Null
     * or empty class types add nothing. Generic or wildcard types are never imported directly;
     * only the classes found inside them are. Types in java.lang with no generics are skipped
     * because they need no import.
     */
    public static void renderImportsForJava(TestOutputData outputData, StateData data) {
        if (data instanceof ImportStateData) {
            ImportStateData importStateData = (ImportStateData) data;
            String classType = importStateData.getClassType();
            if (classType != null && !classType.isEmpty()) {
                // Nested class names are cut at the first '$' so the outer class is imported, e.g.
                // "a.b.Outer$Inner" becomes "a.b.Outer".
                if (classType.contains("$")) {
                    classType = classType.substring(0, classType.indexOf("$"));
                }
                // This branch catches both generic or wildcard types and java.lang types. For a
                // plain java.lang type the inner test fails, and nothing is imported.
                if (classType.contains("?") || classType.contains("<") || TypeUtil.isInLangJavaPackage(classType)) {
                    // A bare "?" has no class to import. Any other generic text is split into its
                    // argument classes, and each one is imported with the state's static flag and
                    // no asterisk.
                    if ((classType.contains("?") || classType.contains("<")) && !classType.equals("?")) {
                        List<String> genericsToImport = ClassUtil.extractGenericsClasses(classType);
                        genericsToImport.forEach(generic -> outputData.getCompilationUnit().addImport(generic, importStateData.isStatic(),
                                                                                                           false));
                    }
                }
                else {
                    // A non-static import uses the class name as is.
                    if (!importStateData.isStatic()) {
                        outputData.getCompilationUnit().addImport(classType, false, false);
                    }
                    else {
                        // A static import joins class and member with a dot, e.g.
                        // "org.mockito.Mockito" and "mock" give "org.mockito.Mockito.mock".
                        // stripToEmpty turns a null member name into "" and trims surrounding
                        // spaces.
                        outputData.getCompilationUnit().addImport(Strings.concat(classType, ".", StringUtils.stripToEmpty(importStateData.getStaticFunctionName())), true, false);
                    }
                }
            }
        }
    }

    /**
     * Declares one private field on the test class for a FieldStateData; other state types are
     * ignored. The field name is the mock name when one is set, otherwise the field name. The
     * declared type carries generics only when the raw type has them. A field may be initialised
     * inline with mock(...), or left uninitialised and, for class-level mocks, annotated with the
     * given mock annotation class.
     */
    public static void renderFieldStatementsForJava(StateData stateData, TestOutputData outputData, String mockClass) {
        if (stateData instanceof FieldStateData) {
            FieldStateData field = (FieldStateData) stateData;
            String fieldName = field.getMockName() == null ? field.getFieldName() : field.getMockName();

            // The raw type is kept apart from fieldType because the mock(...) call builds a class
            // literal from it. A Java class literal cannot carry type arguments.
            String fieldMockType = GeneratorClassUtil.extractClassNameForImport(field.getType(), outputData);
            String fieldType = fieldMockType;
            String genericType = field.getGenericType();
            // Generic text is discarded when the raw type has no generic, so a stale generic
            // string cannot leak into the declaration.
            if (!ClassUtil.hasGeneric(field.getType())) {
                genericType = null;
            }

            if (StringUtils.isNotBlank(genericType)) {
                fieldType = ClassUtil.typeToString(field.getType(), genericType,
                                                   new TestGeneratorClassNameExtractor(outputData));
            }
            FieldDeclaration fieldDeclaration;
            // Inline mocks need a mock name and must not be class-level. The result is "private
            // final Type name = mock(Raw.class, "fieldName");". The second argument is the
            // original field name, not the mock name.
            if (field.getMockName() != null && !field.isNecessaryMockFieldsAtClassLevel()) {
                // The static import lets the initializer call mock(...) unqualified.
                ImportUtil.addStaticImportStatement("org.mockito.Mockito", "mock", outputData);
                fieldDeclaration = outputData.getClassOrInterfaceDeclaration().addFieldWithInitializer(fieldType, fieldName,
                                                                                                       new MethodCallExpr("mock",
                                                                                                                          new ClassExpr(
                                                                                                                              new ClassOrInterfaceType(
                                                                                                                                  null,
                                                                                                                                  fieldMockType)),
                                                                                                                          new StringLiteralExpr(
                                                                                                                              field.getFieldName())),
                                                                                                       Modifier.Keyword.PRIVATE,
                                                                                                       Modifier.Keyword.FINAL);
            }
            else {
                // Without an initializer the field must stay non-final, since a final field needs
                // a value. This branch is also taken when a mock name is set but class-level mocks
                // are required.
                fieldDeclaration = outputData.getClassOrInterfaceDeclaration().addField(fieldType, fieldName, Modifier.Keyword.PRIVATE);
            }
            // Class-level fields get the mock annotation, e.g. name = "repo" for field name repo.
            // The value text is wrapped in quotes so it prints as a string literal. The annotation
            // class is imported before its name is resolved.
            if (field.isNecessaryMockFieldsAtClassLevel()) {
                ImportUtil.addImportToCompilationUnit(mockClass, outputData);
                NormalAnnotationExpr annotation = fieldDeclaration.addAndGetAnnotation(
                    GeneratorClassUtil.extractClassNameForImport(mockClass, outputData));
                annotation.addPair("name", "\"" + field.getFieldName() + "\"");
            }
        }
    }

    /**
     * Declares the object under test as a private field named by the state data, typed by the
     * class name resolved for it. It imports the given inject-mocks annotation class and puts that
     * annotation on the field. Other state types are ignored.
     */
    public static void renderTargetStatementsForJava(StateData stateData, TestOutputData outputData, String injectMocksClass) {
        if (stateData instanceof TargetStateData) {
            TargetStateData targetStateData = (TargetStateData) stateData;
            FieldDeclaration fieldDeclaration = outputData.getClassOrInterfaceDeclaration().addField(
                GeneratorClassUtil.extractClassNameForImport(targetStateData.getType(), outputData),
                targetStateData.getTargetName(), Modifier.Keyword.PRIVATE);
            ImportUtil.addImportToCompilationUnit(injectMocksClass, outputData);
            fieldDeclaration.addAndGetAnnotation(GeneratorClassUtil.extractClassNameForImport(injectMocksClass, outputData));
        }
    }

    /**
     * Returns the body of a method declaration or throws IllegalStateException when it has none.
     * Methods created through JavaParser's addMethod start with an empty block, so the before and
     * after renderers below always get one.
     */
    public static BlockStmt getBody(MethodDeclaration methodDeclaration) {
        Optional<BlockStmt> body = methodDeclaration.getBody();
        if (body.isPresent()) {
            return body.get();
        }
        else {
            throw new IllegalStateException("Method without body");
        }
    }

    /**
     * Joins arguments with a bare comma and trims only the outer whitespace, e.g. ["1", "result"]
     * gives "1,result". A null list or an empty list both give "".
     */
    public static String varArgsToString(List<String> varArgs) {
        if (varArgs == null) {
            return "";
        }
        return String.join(",", varArgs).trim();
    }

    /**
     * Maps a stubbing type name to one Mockito statement. An unknown type name returns null, while
     * "EmptyWhen" returns "", so callers can tell the two apart. A null type name throws
     * NullPointerException, since switching on a null String does. The static forms resolve the
     * mocked class name from the input parameter's value type.
     */
    public static String renderWhenStatements(WhenStatementStateData stateData, TestOutputData outputData) {
        switch (stateData.getWhenStatementType()) {
            case "WhenThenReturn":
                // Instance stubbing form: "when(ref.method(params))" followed by one thenReturn
                // per return value.
                return whenThenReturnString(stateData);
            case "WhenThenDoReturn":
                return doReturnWhenString(stateData);
            case "EmptyWhen":
                return "";
            case "WhenThenReturnStatic":
                // Static stubbing form, e.g. reference "mockedUtil", method "parse", parameters
                // "s" and one return "1" give mockedUtil.when(() -> Util.parse(s)).thenReturn(1);
                // when the class name resolves to "Util".
                return Strings.concat(stateData.getReferenceName(),
                                      ".when(() -> ", GeneratorClassUtil.extractClassNameForImport(
                        stateData.getInputParameter().getValue().getValueType(),
                        outputData), ".", stateData.getMethodExercised().getName(), "(",
                                      stateData.getParameters(), "))", thenReturnString(stateData));
            case "WhenThenThrowDoAnswer":
                // The doAnswer lambda throws the return object, so getReturnObject must be an
                // expression that yields a throwable, e.g. doAnswer(i -> { throw ex;
                // }).when(repo).save(x);
                return Strings.concat("doAnswer", "(i -> { throw ", stateData.getReturnObject(), "; }).when(", stateData.getReferenceName(), ").",
                                      stateData.getMethodExercised().getName(), "(", stateData.getParameters(), ");");
            case "WhenThenThrowStatic":
                // Static throwing form: the mocked static call is wrapped in a lambda and followed
                // by thenThrow with the return object.
                return Strings.concat(stateData.getReferenceName(), ".when(() -> ",
                                      GeneratorClassUtil.extractClassNameForImport(stateData.getInputParameter().getValue().getValueType(),
                                                                                   outputData), ".",
                                      stateData.getMethodExercised().getName(), "(",
                                      stateData.getParameters(), ")).thenThrow(",
                                      stateData.getReturnObject() + ");");
            case "WhenThenDoThrow":
                // doThrow form for instance mocks: doThrow(ex).when(repo).save(x);
                return Strings.concat("doThrow", "(", stateData.getReturnObject(), ").when(",
                                      stateData.getReferenceName(),
                                      ").", stateData.getMethodExercised().getName(), "(",
                                      stateData.getParameters(), ");");
            case "doNothingWhen":
                // doNothing form for void instance methods: doNothing().when(repo).save(x);
                return Strings.concat("doNothing", "().when(", stateData.getReferenceName(),
                                      ").", stateData.getMethodExercised().getName(), "(",
                                      stateData.getParameters(), ");");
            case "doNothingWhenStatic":
                // Static void form: the stubbed answer returns null as its Void result.
                return Strings.concat(stateData.getReferenceName(),
                                      ".when(() -> ", GeneratorClassUtil.extractClassNameForImport(
                        stateData.getInputParameter().getValue().getValueType(),
                        outputData), ".", stateData.getMethodExercised().getName(), "(",
                                      stateData.getParameters(), ")).thenAnswer((Answer<Void>) invocation -> null);");
            default:
                return null;
        }
    }

    /**
     * Returns "" when the state is marked skip. Otherwise, e.g. reference "repo", method "find",
     * parameters "1" and returns ["a", "b"] give when(repo.find(1)).thenReturn(a).thenReturn(b);
     */
    private static String whenThenReturnString(WhenStatementStateData stateData) {
        if (stateData.isSkip()) {
            return "";
        }
        return Strings.concat("when(",
                              stateData.getReferenceName(), ".", stateData.getMethodExercised().getName(), "(",
                              stateData.getParameters(), "))", thenReturnString(stateData));
    }

    /**
     * Returns "" when the state is marked skip. Otherwise all return values go into one doReturn
     * call joined by ", ". For example, returns ["x", "y"] give doReturn(x, y).when(repo).find(1);
     * for reference "repo", method "find" and parameters "1".
     */
    private static String doReturnWhenString(WhenStatementStateData stateData) {
        if (stateData.isSkip()) {
            return "";
        }
        String multipleReturnString = stateData.getMultipleReturn().stream().map(str ->
                                                                        {
                                                                            // A null entry stays null here, and
                                                                            // Collectors.joining writes it as the text "null".
                                                                            if (str == null) {
                                                                                return null;
                                                                            }
                                                                            // Quoted string literals are left untouched so a '$'
                                                                            // inside the literal's content is kept.
                                                                            if (str.startsWith("\"")
                                                                                && str.endsWith("\"")) {
                                                                                return str;
                                                                            }
                                                                            // Other entries switch '$' to '.', turning binary
                                                                            // nested names into source names, e.g.
                                                                            // "Outer$Inner.VALUE" becomes "Outer.Inner.VALUE".
                                                                            return str.replace('$', '.');
                                                                        })
                                                                      .collect(Collectors.joining(", "));
        return Strings.concat("doReturn", "(",
                              multipleReturnString, ").when(", stateData.getReferenceName(),
                              ").", stateData.getMethodExercised().getName(), "(",
                              stateData.getParameters(), ");");
    }

    /**
     * Builds the tail shared by the instance and static when forms, e.g. ["1", "\"x\""] gives
     * .thenReturn(1).thenReturn("x");
     */
    private static String thenReturnString(WhenStatementStateData stateData) {
        StringBuilder sb = new StringBuilder();
        // One .thenReturn(...) is chained per entry, in list order. As in the doReturn form,
        // quoted string literals are kept as written and other entries have '$' replaced. A null
        // entry is appended as "null", and an empty list yields only ";".
        stateData.getMultipleReturn().forEach(str -> sb.append(".thenReturn(")
                                                       .append(str == null || (str.startsWith("\"") && str.endsWith("\""))
                                                               ? str : str.replace('$', '.')).append(")"));
        // The closing semicolon is added here because callers only prepend the when(...) part.
        sb.append(";");
        return sb.toString();
    }

    /**
     * Wraps rendered assertions in one assertAll call labelled "result"; an empty list returns
     * null. One statement becomes an expression lambda, e.g. "assertEquals(1, r);" gives
     * assertAll("result", () -> assertEquals(1, r));. Two or more become a block lambda in braces
     * with one statement per line. The result always ends with a newline.
     */
    public static String generateAssertAllBlock(List<TestStatement> statements, AbstractTestRenderer abstractTestRenderer) {
        if (statements.isEmpty()) {
            return null;
        }

        StringBuilder assertBlock = new StringBuilder("assertAll(\"result\", () -> ");
        if (statements.size() > 1) {
            assertBlock.append("{ \n");
        }

        StringJoiner joiner = new StringJoiner("\n");
        for (TestStatement statement : statements) {
            // Each statement renders itself through the renderer passed in, so nested state types
            // go back through the same renderer's dispatch.
            String render = statement.render(abstractTestRenderer);
            joiner.add(render);
        }
        String strStatements = joiner.toString();

        // An expression lambda cannot end in ';', so one trailing semicolon is stripped in the
        // single-statement case. Block lambdas keep theirs.
        if (statements.size() == 1 && strStatements.endsWith(";")) {
            strStatements = strStatements.substring(0, strStatements.length() - 1);
        }

        assertBlock.append(strStatements);

        if (statements.size() > 1) {
            assertBlock.append("\n}");
        }

        assertBlock.append(");\n");

        return assertBlock.toString();
    }

    /**
     * Scans the path-level statements for an object creation statement whose state is
     * ObjectCallDefaultTestJunitStateData. The last match found is removed with List.remove and
     * returned. Null is returned, and the list is unchanged, when none matches.
     */
    public static TestStatement removeObjectCreationStatement(PathLevelDataForHandlers pathLevelDataForHandlers) {
        TestStatement remove = null;
        for (TestStatement pathLevelStatement : pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements()) {
            if (pathLevelStatement instanceof ObjectCreationTestStatement) {
                if (pathLevelStatement.getStateData() instanceof ObjectCallDefaultTestJunitStateData) {
                    remove = pathLevelStatement;
                }
            }
        }
        // Removal waits until the loop ends, because removing from the list inside the for-each
        // would throw ConcurrentModificationException.
        if (remove != null) {
            pathLevelDataForHandlers.getPathOutputData().getPathLevelStatements().remove(remove);
        }
        return remove;
    }

    /**
     * Renders assertion-like state for JUnit 5, Spring Web MVC and TestNG output, and returns null
     * for any other state type. The exception-thrown check runs first, so it wins if a value is
     * both that type and AssertStateData.
     */
    public static String renderAssertForJunit5AndSpringWebMvcAndTestNg(StateData data, AbstractTestRenderer testRenderer,
                                                                       TestOutputData outputData) {
        if (data instanceof AssertExceptionThrownSpringWebMvcStateData) {
            AssertExceptionThrownSpringWebMvcStateData stateData = (AssertExceptionThrownSpringWebMvcStateData) data;
            return renderAssertExceptionThrownSpringWebMvcStateData(stateData, testRenderer, outputData);
        }
        if (data instanceof AssertStateData) {
            AssertStateData assertStateData = (AssertStateData) data;
            // Plain assertion, e.g. function "assertEquals" with arguments ["1", "result"] gives
            // assertEquals(1,result);
            return Strings.concat(assertStateData.getAssertFunctionName(), "(",
                                  varArgsToString(assertStateData.getVarArgs()), ");");
        }
        else if (data instanceof JsonPathIsStatementStateData) {
            JsonPathIsStatementStateData jsonPathStateData = (JsonPathIsStatementStateData) data;
            return getJsonPathAssertionString(jsonPathStateData);
        }
        else if (data instanceof AssertAllStateData) {
            AssertAllStateData assertAllStateData = (AssertAllStateData) data;
            // An assert-all state renders its nested statements through generateAssertAllBlock,
            // which returns null when the list is empty.
            return generateAssertAllBlock(assertAllStateData.getStatements(), testRenderer);
        }
        else if (data instanceof VerifiedDependencyStateData) {
            VerifiedDependencyStateData verifiedDependencyStateData = (VerifiedDependencyStateData) data;
            // Verification text comes from getTimesStrForVerifyDependency, which can fall back to
            // atLeast(1) based on outputData.
            return getTimesStrForVerifyDependency(verifiedDependencyStateData, outputData);
        }
        else if (data instanceof ObjectStateData) {
            ObjectStateData objectStateData = (ObjectStateData) data;
            // Object state with arguments is not rendered here and yields null. Without them it
            // becomes a declaration, e.g. class "int", name "x", operator "=" and value "5" give
            // "int x = 5;".
            if (!objectStateData.getVarArgs().isEmpty()) {
                return null;
            }
            return Strings.concat(objectStateData.getObjClass(), " ",
                                  objectStateData.getObjName(), " ",
                                  objectStateData.getOperatorOrSetterName(),
                                  " ", objectStateData.getClassNameOrValue(), ";");
        }
        else {
            return null;
        }
    }

    /**
     * JUnit 4 counterpart of the renderer above. It also handles JUnit 4 exception-thrown state,
     * but has no assert-all branch, so an AssertAllStateData yields null here.
     */
    public static String renderAssertForJunit4AndSpringWebMvc(StateData data, AbstractTestRenderer testRenderer, TestOutputData outputData) {
        if (data instanceof AssertExceptionThrownSpringWebMvcStateData) {
            AssertExceptionThrownSpringWebMvcStateData stateData = (AssertExceptionThrownSpringWebMvcStateData) data;
            return renderAssertExceptionThrownSpringWebMvcStateData(stateData, testRenderer, outputData);
        }
        if (data instanceof AssertExceptionThrownJunit4StateData) {
            AssertExceptionThrownJunit4StateData junit4StateData = (AssertExceptionThrownJunit4StateData) data;
            // JUnit 4 exception form: the function name applied to the info text, e.g. fn(info);
            return Strings.concat(junit4StateData.getFunctionName(), "(", junit4StateData.getInfo(), ");");
        }
        else if (data instanceof AssertStateData) {
            AssertStateData assertStateData = (AssertStateData) data;
            return Strings.concat(assertStateData.getAssertFunctionName(), "(", varArgsToString(assertStateData.getVarArgs()), ");");
        }
        else if (data instanceof VerifiedDependencyStateData) {
            VerifiedDependencyStateData verifiedDependencyStateData = (VerifiedDependencyStateData) data;
            return getTimesStrForVerifyDependency(verifiedDependencyStateData, outputData);
        }
        else if (data instanceof JsonPathIsStatementStateData) {
            JsonPathIsStatementStateData jsonPathStateData = (JsonPathIsStatementStateData) data;
            return getJsonPathAssertionString(jsonPathStateData);
        }
        else if (data instanceof ObjectStateData) {
            ObjectStateData objectStateData = (ObjectStateData) data;
            if (!objectStateData.getVarArgs().isEmpty()) {
                return null;
            }
            return Strings.concat(objectStateData.getObjClass(), " ",
                                  objectStateData.getObjName(), " ",
                                  objectStateData.getOperatorOrSetterName(),
                                  " ", objectStateData.getClassNameOrValue(), ";");
        }
        else {
            return null;
        }
    }

    /**
     * Builds "final Ex name = assertThrows(Ex.class, () -> { ... });". The exception class name is
     * resolved twice, once for the declaration and once for the class literal. Inner statements
     * are rendered in order and appended with no separator between them. Their non-null comments
     * are gathered and placed before the assertion, followed by a newline and eight spaces of
     * indentation.
     */
    private static String renderAssertExceptionThrownSpringWebMvcStateData(AssertExceptionThrownSpringWebMvcStateData stateData,
                                                                           AbstractTestRenderer testRenderer, TestOutputData outputData) {
        StringBuilder assertBlock = new StringBuilder("final ")
            .append(GeneratorClassUtil.extractClassNameForImport(stateData.getExceptionClass(), outputData))
            .append(" ")
            .append(stateData.getExceptionName())
            .append(" = assertThrows(")
            .append(GeneratorClassUtil.extractClassNameForImport(stateData.getExceptionClass(), outputData))
            .append(".class, () -> { ");

        StringBuilder commentBlock = new StringBuilder();

        stateData.getStatement().forEach(s -> {
            String statement = String.join("", s.render(testRenderer));
            String comment = s.getComment();
            // Statements without a comment add nothing to the comment block.
            if (Objects.nonNull(comment)) {
                commentBlock.append(comment);
            }
            assertBlock.append(statement);
        });
        assertBlock.append("});");

        // Comments come first so they sit above the assertion line in the generated test.
        return commentBlock.toString().concat("\n        ").concat(assertBlock.toString());
    }

    /**
     * Builds a Spring MockMvc JSON-path check. For example, expression "andExpect", prefix "$.",
     * key "name" and value "\"x\"" give andExpect(jsonPath("$.name", is("x")));. The match value
     * is inserted as source text, so string values must already carry quotes.
     */
    private static String getJsonPathAssertionString(JsonPathIsStatementStateData stateData) {
        return Strings.concat(stateData.getAssertExpression(), "(jsonPath(\"" +
                                                               stateData.getJsonPathPrefix() + stateData.getJsonKey() + "\", is(",
                              stateData.getValueToMatch(), ")));");
    }

    /**
     * Renders a Mockito verification. Instance mocks use verify(obj).m(p); or
     * verify(obj,times).m(p);. Static mocks wrap the call in a lambda on the static-mock
     * reference, with the times mode as a second argument. A null outputData skips the atLeast(1)
     * fallback.
     */
    public static String getTimesStrForVerifyDependency(VerifiedDependencyStateData stateData, TestOutputData outputData) {
        String timesStr = stateData.getTimesStr();
        // Without an explicit count, a path marked as needing real calls is verified with atLeast(1).
        if (timesStr == null && outputData != null &&
            outputData.getNeedsRealCallByPathIdentifierMap().containsKey(stateData.getPathIdentifier()) &&
            Boolean.TRUE.equals(
                outputData.getNeedsRealCallByPathIdentifierMap().get(stateData.getPathIdentifier()))
        ) {
            timesStr = "atLeast(1)";
        }
        // Example of the instance form: object "repo", method "save", parameters "x" and times
        // "times(2)" give verify(repo,times(2)).save(x);
        if (!stateData.isStatic()) {
            if (timesStr == null) {
                return Strings.concat("verify(", stateData.getObject(), ")." + stateData.getMethod(),
                                      "(", stateData.getParameters(), ");");
            }
            else {
                return Strings.concat("verify(", stateData.getObject(), ",", timesStr, ")." + stateData.getMethod(),
                                      "(", stateData.getParameters(), ");");
            }
        }
        else {
            if (timesStr == null) {
                // Static form with no times mode: the object here is the static-mock reference,
                // e.g. mockedUtil.verify(() -> Util.parse(s));
                return Strings.concat(stateData.getObject(), ".verify(() -> ", stateData.getClassName(),
                                      "." + stateData.getMethod(),
                                      "(", stateData.getParameters(), "));");
            }
            else {
                // Static form with a times mode, which is passed after the lambda, e.g.
                // mockedUtil.verify(() -> Util.parse(s)),times(2));
                return Strings.concat(stateData.getObject(), ".verify(() -> ", stateData.getClassName(),
                                      "." + stateData.getMethod(),
                                      "(", stateData.getParameters(), "),", timesStr, ");");
            }
        }
    }

    /**
     * Returns false, adding no imports, when the result is not captured. Otherwise it imports the
     * return type and the classes in its generic return type. It returns true only when that
     * generic list is non-empty and the return type does not end with "[]".
     */
    public static boolean checkIfGenericUsedAndPopulateData(MethodLevelGenerationData data, boolean captureResult,
                                                            TestOutputData outputData) {
        if (captureResult) {
            ImportUtil.addImportStatement(data.getReturnType(), outputData);
            boolean isArray = data.getReturnType().endsWith("[]");
            List<String> generics = ImportUtil.getGenericsListAndAddImports(data.getGenericReturnType(), outputData, false);
            return !generics.isEmpty() && !isArray;
        }
        return false;
    }

    /**
     * Turns each method input into a source expression or variable name and appends it, in input
     * order, to the caller's inputParameters list. Null inputs are skipped, so the list can end up
     * shorter than methodInputs. methodParameters is read by the same index and must be at least
     * as long as methodInputs. Imports, new variables and path-level statements are added to
     * outputData and pathOutputData as side effects.
     */
    public static void createObjectFromMethodInputsAndPopulateInputParameters(PathInputParameters pathInputParameters,
                                                                              PathOutputData pathOutputData, List<InputParameter> methodInputs,
                                                                              List<MethodParameterMetadata> methodParameters,
                                                                              boolean methodHasOverloadedMethod,
                                                                              List<String> inputParameters, TestOutputData outputData) {

        // True when any input is a null value whose type is a boxed number type. It switches on
        // the numeric casts below and switches off the overload cast.
        boolean anyParameterIsNumberNull = methodInputs.stream()
                                                       .anyMatch(input ->
                                                                     input != null && input.getValue() != null
                                                                         && IxnevioType.NULL == input.getValue().getIxnevioType()
                                                                         && TypeUtil.isNumberObjectTypes(input.getValue().getValueType()));

        for (int i = 0; i < methodInputs.size(); i++) {
            InputParameter pi = methodInputs.get(i);
            // The parameter metadata is read even for a null input, so a shorter parameter list
            // throws IndexOutOfBoundsException.
            MethodParameterMetadata methodParameterMetadata = methodParameters.get(i);
            if (pi != null) {
                String referenceValue;
                // A collection or array already declared under the same value UUID is reused by
                // name, so every reference points at one instance. Otherwise a new list object is
                // built.
                if (IxnevioType.isCollectionOrArray(pi.getValue().getIxnevioType())) {
                    if (GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, pi.getValue().getUuid()) != null) {
                        referenceValue = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData,
                                                                                        pi.getValue().getUuid()).getReferenceName();
                    }
                    else {
                        referenceValue = ObjectCreatorUtil.createObjectList(pi.getValue(), outputData, pathOutputData);
                    }
                }
                else if (pi.getValue().getIxnevioType() == IxnevioType.INPUT_STREAM) {
                    referenceValue = ObjectCreatorUtil.createObjectListForInputStream(pi.getValue(), outputData, pathOutputData);
                }
                else if (pi.getValue().getIxnevioType() == IxnevioType.OPTIONAL) {
                    referenceValue = ObjectCreatorUtil.createOptionalFromValue(pi.getValue(), outputData, pathOutputData);
                }
                else if (pi.getValue().getIxnevioType() == IxnevioType.STRING_BUILDER) {
                    referenceValue = ObjectCreatorUtil.createObjectForStringBuilder(pi.getValue(), outputData, pathOutputData);
                }
                else if (pi.getValue().getIxnevioType() == IxnevioType.PAIR) {
                    referenceValue = ObjectCreatorUtil.convertValuePair(pi.getValue(), true, outputData, pathOutputData);
                }
                else if (pi.getValue().getIxnevioType() == IxnevioType.EXCEPTION) {
                    referenceValue = InputParamUtil.getReturnException(pi.getValue(), pathOutputData, outputData);
                }
                else if (pi.getValue().getIxnevioType() == IxnevioType.MOCK) {
                    // The mock variable's name is derived by decapitalize from the value type's
                    // class name. The generated mock is referenced by its variable name.
                    String returnName = ai.ixnevio.core.common.util.StringUtils.decapitalize(ClassUtil.extractClassName(pi.getValue().getValueType()));
                    MockedVariable mockedReturn = InputParamUtil.mockAndGetVariable(
                            returnName, pi.getValue(), false, pathOutputData, outputData, false);
                    referenceValue = mockedReturn.getReferenceName();
                }
                else if (pi.getValue().getIxnevioType() == IxnevioType.ITERATOR) {
                    referenceValue = ObjectCreatorUtil.createIteratorObjectForValue(pi.getValue(), pi.getName(), outputData, pathOutputData);
                }
                else if (pi.getValue().getIxnevioType() == IxnevioType.OBJECT) {
                    referenceValue = ObjectCreatorUtil.createObject(pi.getValue().getValueType(),
                        pi.getValue().getGenericValueType(), pi.getValue(), outputData, pathInputParameters.getTestPathName(), pathOutputData
                    );
                }
                else if (pi.getValue().getIxnevioType().equals(IxnevioType.THIS)) {
                    // A THIS value refers to the variable registered for its UUID, falling back to
                    // the name "target" when none is registered.
                    GeneratorVariable variableByUuid = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, pi.getValue().getUuid());
                    referenceValue = variableByUuid == null ? "target" : variableByUuid.getReferenceName();
                }
                else if (pi.getValue().getIxnevioType() == IxnevioType.NULL
                         && pi.getValue().getValueType() != null) {

                    // Null of a basic type becomes an inline cast from castForNullValue. Any other
                    // type gets a new local variable declared with the "NULL" value, whose name is
                    // passed as the argument.
                    String valueType = pi.getValue().getValueType();
                    if (TypeUtil.isBasicType(valueType)) {
                        referenceValue = ObjectCreatorUtil.castForNullValue(pi.getValue(), outputData);
                    }
                    else {
                        String varName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData,
                                                                                            ai.ixnevio.core.common.util.StringUtils.decapitalize(
                                                                                                ClassUtil.extractClassName(valueType)),
                                                                                            null);
                        // Registering the UUID lets later lookups through getVariableByUuid reuse
                        // this variable instead of declaring another one.
                        GeneratorVariableHandlerUtil.addReturnedObjectVariable(pathOutputData, pi.getValue().getUuid(), varName);
                        String genericValueType = pi.getValue().getGenericValueType();
                        // Generic text is dropped when the raw type has no generic, as in the
                        // field renderer.
                        if (!ClassUtil.hasGeneric(valueType)) {
                            genericValueType = null;
                        }

                        String typeString = ClassUtil.typeToString(valueType, genericValueType, new TestGeneratorClassNameExtractor(outputData));

                        // A to-do comment about real methods is attached only for classes that are
                        // not mocked and that carry suggested content; otherwise the comment is
                        // null.
                        pathOutputData.getPathLevelStatements()
                                      .add(new ObjectCreationTestStatement(
                                          ObjectStateData.stateDataForNewObject(typeString, varName, "NULL", false),
                                          PackagesToNotMock.isClassTypeToNotMock(valueType)
                                          && Objects.nonNull(pi.getValue().getSuggestedContent()) ?
                                              ToDoComment.addToDoComment(ToDoComment.REAL_METHOD_TODO_COMMENT, pathOutputData)
                                                                                                  : null));
                        ImportUtil.addImportStatement(valueType, outputData);
                        referenceValue = varName;
                    }

                }
                else {
                    // Remaining value kinds are written as literals through toTextFormat. Enums
                    // import their type, and class literals also import every class in their
                    // generic value type before the value type itself is imported.
                    if (pi.getValue().getIxnevioType() == IxnevioType.ENUM) {
                        ImportUtil.addImportStatement(pi.getValue().getValueType(), outputData);
                    }
                    else if (pi.getValue().getIxnevioType() == IxnevioType.CLASS) {
                        ClassUtil.extractGenericsClasses(pi.getValue().getGenericValueType())
                                 .forEach(type -> ImportUtil.addImportStatement(type, outputData));
                    }
                    ImportUtil.addImportStatement(pi.getValue().getValueType(), outputData);
                    String valueToTextFormat = pi.getValue().toTextFormat(new TestGeneratorClassNameExtractor(outputData));

                    // With a null boxed number among the inputs, every boxed-number literal gets
                    // an explicit cast so it keeps its declared boxed type, e.g. "(Integer)5" when
                    // the class name resolves to Integer.
                    if (anyParameterIsNumberNull && TypeUtil.isNumberObjectTypes(pi.getValue().getValueType())) {
                        String className = GeneratorClassUtil.extractClassNameForImport(pi.getValue().getValueType(), outputData);
                        valueToTextFormat = "(" + className + ")" + valueToTextFormat;
                    }

                    referenceValue = valueToTextFormat;
                }

                // For overloaded methods, an argument whose value type differs from the declared
                // parameter type is cast to the declared type so Java picks the intended overload.
                // For example, a String value for an Object parameter becomes "(Object)ref".
                if (methodHasOverloadedMethod && !anyParameterIsNumberNull
                    && !methodParameterMetadata.getType().equals(pi.getValue().getValueType())) {
                    referenceValue = "(" + GeneratorClassUtil.extractClassNameForImport(methodParameterMetadata.getType(), outputData)
                                     + ")" + referenceValue;
                }

                inputParameters.add(referenceValue);
            }
        }
    }

    /**
     * Adds a public void beforeTest method annotated with the given lifecycle annotation class.
     * Each before-each statement is rendered in order into its body. addStatement parses the
     * rendered text, so each text must be one valid Java statement.
     */
    public static void renderBeforeEachForJunit5AndSpringWebMvcAndTestNg(AbstractTestRenderer testRenderer, TestOutputData outputData,
                                                                         String beforeEachImportPath) {
        MethodDeclaration method = outputData.getClassOrInterfaceDeclaration().addMethod("beforeTest", Modifier.Keyword.PUBLIC);
        ImportUtil.addImportToCompilationUnit(beforeEachImportPath, outputData);
        method.addAnnotation(GeneratorClassUtil.extractClassNameForImport(beforeEachImportPath, outputData));
        BlockStmt body = getBody(method);
        for (TestStatement beforeEachStatement : outputData.getBeforeEachStatements()) {
            body.addStatement(beforeEachStatement.render(testRenderer));
        }
    }

    /**
     * JUnit 4 variant of the method above, with the annotation fixed to org.junit.Before.
     */
    public static void renderBeforeEachForJunit4AndSpringWebMvc(AbstractTestRenderer testRenderer, TestOutputData outputData) {
        MethodDeclaration method = outputData.getClassOrInterfaceDeclaration().addMethod("beforeTest", Modifier.Keyword.PUBLIC);
        ImportUtil.addImportToCompilationUnit("org.junit.Before", outputData);
        method.addAnnotation(GeneratorClassUtil.extractClassNameForImport("org.junit.Before", outputData));
        BlockStmt body = getBody(method);
        for (TestStatement beforeEachStatement : outputData.getBeforeEachStatements()) {
            body.addStatement(beforeEachStatement.render(testRenderer));
        }
    }

    /**
     * Adds a public afterTest method declared to throw Exception, so rendered cleanup statements
     * may call methods with checked exceptions. Its annotation comes from the given import path,
     * and its body holds the after-each statements in order.
     */
    public static void renderAfterEachForJunit5AndSpringWebMvcAndTestNg(AbstractTestRenderer testRenderer, TestOutputData outputData,
                                                                        String afterEachImportPath) {
        MethodDeclaration method = outputData.getClassOrInterfaceDeclaration().addMethod("afterTest", Modifier.Keyword.PUBLIC);
        method.addThrownException(Exception.class);
        ImportUtil.addImportToCompilationUnit(afterEachImportPath, outputData);
        method.addAnnotation(GeneratorClassUtil.extractClassNameForImport(afterEachImportPath, outputData));
        BlockStmt body = getBody(method);
        for (TestStatement afterEachStatement : outputData.getAfterEachStatements()) {
            body.addStatement(afterEachStatement.render(testRenderer));
        }
    }

    /**
     * JUnit 4 variant of the method above, with the annotation fixed to org.junit.After.
     */
    public static void renderAfterEachForJunit4AndSpringWebMvc(AbstractTestRenderer testRenderer, TestOutputData outputData) {
        MethodDeclaration method = outputData.getClassOrInterfaceDeclaration().addMethod("afterTest", Modifier.Keyword.PUBLIC);
        method.addThrownException(Exception.class);
        ImportUtil.addImportToCompilationUnit("org.junit.After", outputData);
        method.addAnnotation(GeneratorClassUtil.extractClassNameForImport("org.junit.After", outputData));
        BlockStmt body = getBody(method);
        for (TestStatement afterEachStatement : outputData.getAfterEachStatements()) {
            body.addStatement(afterEachStatement.render(testRenderer));
        }
    }

    public static void renderInitialForJunit5(TestOutputData outputData, boolean junitHasThreadModeFeature) {
        String timeoutAnnotation = "org.junit.jupiter.api.Timeout";
        ImportUtil.addImportToCompilationUnit(timeoutAnnotation, outputData);
        NormalAnnotationExpr timeoutAnnotationExpr = outputData.getClassOrInterfaceDeclaration()
                                                               .addAndGetAnnotation(GeneratorClassUtil.extractClassNameForImport(
                                                                   timeoutAnnotation, outputData));
        timeoutAnnotationExpr.addPair("value", TIMEOUT_5S);
        if (junitHasThreadModeFeature) {
            timeoutAnnotationExpr.addPair("threadMode", "Timeout.ThreadMode.SEPARATE_THREAD");
        }
    }

    public static void renderTimeoutRuleForJunit4(TestOutputData outputData) {
        String timeoutRuleClass = "org.junit.rules.Timeout";
        ImportUtil.addImportToCompilationUnit(timeoutRuleClass, outputData);
        String timeoutRuleClassWithoutPackage = GeneratorClassUtil.extractClassNameForImport(timeoutRuleClass, outputData);
        FieldDeclaration fieldDeclaration = outputData.getClassOrInterfaceDeclaration()
                                                      .addFieldWithInitializer(timeoutRuleClassWithoutPackage, "timeoutRule",
                                                                               new MethodCallExpr("Timeout.seconds",
                                                                                                  new IntegerLiteralExpr(TIMEOUT_5S)),
                                                                               Modifier.Keyword.PUBLIC);
        String ruleAnnotation = "org.junit.Rule";
        ImportUtil.addImportToCompilationUnit(ruleAnnotation, outputData);
        fieldDeclaration.addAnnotation(GeneratorClassUtil.extractClassNameForImport(ruleAnnotation, outputData));
    }

    /**
     * Emits the JUnit 5 before-each method only when both field statements and before-each
     * statements exist.
     */
    public static void renderBeforeEachForJunit5(TestRenderer testRenderer, TestOutputData outputData, String importPath) {
        if (!outputData.getFieldStatements().isEmpty() && !outputData.getBeforeEachStatements().isEmpty()) {
            renderBeforeEachForJunit5AndSpringWebMvcAndTestNg(testRenderer, outputData, importPath);
        }
    }

    /**
     * Emits the JUnit 4 before-each method only when both field statements and before-each
     * statements exist.
     */
    public static void renderBeforeEachForJunit4(TestRenderer testRenderer, TestOutputData outputData) {
        if (!outputData.getFieldStatements().isEmpty() && !outputData.getBeforeEachStatements().isEmpty()) {
            renderBeforeEachForJunit4AndSpringWebMvc(testRenderer, outputData);
        }
    }

    /**
     * Emits the JUnit 5 after-each method only when both field statements and after-each
     * statements exist.
     */
    public static void renderAfterEachForJunit5(TestRenderer testRenderer, TestOutputData outputData, String importPath) {
        if (!outputData.getFieldStatements().isEmpty() && !outputData.getAfterEachStatements().isEmpty()) {
            renderAfterEachForJunit5AndSpringWebMvcAndTestNg(testRenderer, outputData, importPath);
        }
    }

    /**
     * Emits the JUnit 4 after-each method only when both field statements and after-each
     * statements exist.
     */
    public static void renderAfterEachForJunit4(TestRenderer testRenderer, TestOutputData outputData) {
        if (!outputData.getFieldStatements().isEmpty() && !outputData.getAfterEachStatements().isEmpty()) {
            renderAfterEachForJunit4AndSpringWebMvc(testRenderer, outputData);
        }
    }

    /**
     * Unlike the JUnit variants, either list being non-empty is enough here. With field statements
     * but no after-each statements, afterTest is emitted with an empty body.
     */
    public static void renderAfterEachForTestNg(TestRenderer testRenderer, TestOutputData outputData, String importPath) {
        if (!outputData.getFieldStatements().isEmpty() || !outputData.getAfterEachStatements().isEmpty()) {
            renderAfterEachForJunit5AndSpringWebMvcAndTestNg(testRenderer, outputData, importPath);
        }
    }

    /**
     * Decides whether a statically mocked class should call its real methods, checking in order.
     * Default implementation classes and classes the path lists for real calls return true. The
     * target class itself returns whether the target method or constructor is static and ends the
     * checks there. Enums return true. Otherwise the result is whether any real input has exactly
     * that value type.
     */
    public static boolean checkIfNeedRealCalls(String staticClassNameToMock, List<InputParameter> realList, String targetClassName,
                                               PathInputParameters path, boolean targetMethodOrConstructorIsStatic) {
        if (new IntegrationTestSuggestionProvider().isOneOfDefaultImplementationClass(staticClassNameToMock)) {
            return true;
        }

        if (path.getMockedStaticClassesWithCallRealMethods() != null && path.getMockedStaticClassesWithCallRealMethods()
                                                                            .contains(staticClassNameToMock)) {
            return true;
        }

        // Objects.equals lets either class name be null without throwing.
        if (Objects.equals(staticClassNameToMock, targetClassName)) {
            return targetMethodOrConstructorIsStatic;
        }

        if (TypeUtil.isEnum(staticClassNameToMock)) {
            return true;
        }

        // Each real input must have a non-null value and value type, since equals is called on the
        // type. An empty list yields false.
        return realList.stream()
               .anyMatch(realInput -> realInput.getValue().getValueType().equals(staticClassNameToMock));
    }
}
