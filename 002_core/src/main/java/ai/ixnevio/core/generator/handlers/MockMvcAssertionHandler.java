/*
 * Builds the MockMvc expectations and Hamcrest checks for each path's result, then wraps them in
 * one assertAll statement appended to that path's statements. process picks a branch from the
 * result value: a ResponseStatusException, any other exception, or a normal result. A normal
 * result is split further into an error template, a return without getters, a ResponseEntity, or a
 * plain body. Each branch adds static imports to the shared TestOutputData through ImportManager
 * and appends statements to a local list. AssertionUtil then collects that list; standalone
 * statements are dropped and the rest is normalized before being wrapped. JSON path assertions are
 * tried first, and when any are emitted the MvcResult-based fallback is skipped.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.Content;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.ResultErrorMvcTestTemplateContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.assertstatementgenerator.IxnevioTypeAssertStatementGenerator;
import ai.ixnevio.core.generator.assertstatementgenerator.IxnevioTypeAssertStatementGeneratorFactory;
import ai.ixnevio.core.generator.beans.PathLevelData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.ValueTextFormatter;
import ai.ixnevio.core.generator.statements.BasicStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.AssertAllBean;
import ai.ixnevio.core.generator.statements.bean.MethodCallBean;
import ai.ixnevio.core.generator.statements.bean.MethodExercisedBean;
import ai.ixnevio.core.generator.statements.bean.StandaloneStatementBean;
import ai.ixnevio.core.generator.statements.bean.VariableDeclarationBean;
import ai.ixnevio.core.generator.util.AssertValueGenerator;
import ai.ixnevio.core.generator.util.AssertionUtil;
import ai.ixnevio.core.generator.util.ExceptionTypeUtil;
import ai.ixnevio.core.generator.util.HttpStatus;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.StatementListUtil;
import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.generator.util.TypeNameResolver;
import ai.ixnevio.core.generator.variables.ScopedGeneratorVariable;
import ai.ixnevio.core.generator.variables.ScopedVariableRegistry;
import ai.ixnevio.core.parser.ClassLoaderUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.collections4.CollectionUtils;

public class MockMvcAssertionHandler extends AbstractHandler {

    public static final String equalToMethod = "equalTo";
    public static final String assertThatMethod = "assertThat";
    public static final String mockMvcResultMatchersType = "org.springframework.test.web.servlet.result.MockMvcResultMatchers";
    public static final String hamcrestMatchersType = "org.hamcrest.Matchers";
    /**
     * The emitted code calls andExpect on a local named resultActions, so the generated test needs
     * a variable with that name in scope.
     */
    public static final String andExpectPrefix = "resultActions.andExpect";
    private static final String responseEntityType = "org.springframework.http.ResponseEntity";
    private static final String voidType = "java.lang.Void";
    private static final String okStatusExpression = "status().isOk()";
    /**
     * Refers to HttpStatus, so any branch that emits this expression also adds an import of
     * httpStatusType.
     */
    private static final String notAcceptableStatusExpression = "status().is(HttpStatus.NOT_ACCEPTABLE.value())";
    private static final String contentMethod = "content";
    private static final String containsStringMethod = "containsString";
    /**
     * The %s receives a status expression, for example name + ".getStatusCode().value()" or the
     * template's status value.
     */
    protected static final String statusIsFormat = "status().is(%s)";
    public static final String jsonPathMethod = "jsonPath";
    public static final String hasSizeMethod = "hasSize";
    public static final String aMapWithSizeMethod = "aMapWithSize";
    public static final String httpStatusType = "org.springframework.http.HttpStatus";
    /**
     * Root of every JSONPath expression; a nested object property extends it with its key and a
     * dot, so the key address gives "$.address.".
     */
    public static final String jsonRootPrefix = "$.";

    public MockMvcAssertionHandler(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // The helpers are created once per call and shared by all paths in the loop.
        AssertionUtil assertionUtil = new AssertionUtil(classLoader);
        TypeNameResolver typeUtil = new TypeNameResolver(this.classLoader);

        for (PathLevelData pathLevelData : testGenerationData.getPathLevelDataList()) {
            PathInputParameters pathInputParameters = pathLevelData.getPathInputParameters();
            PathOutputData pathOutputData = testOutputData.getPathOutputData(pathLevelData);

            List<TestStatement> statements = new ArrayList<>();

            // The value of the path's result parameter alone decides which assertion branch runs.
            Value result = pathInputParameters.findResultParameter().getValue();
            if (IxnevioType.EXCEPTION == result.getIxnevioType()) {
                // This case gets a status expectation, read from the exception variable's status
                // code, plus an instanceof check on the resolved exception; both need the static
                // imports for assertTrue and status.
                if (ExceptionTypeUtil.isResponseStatusException(result.getValueType())) {
                    importAssertTrue(testOutputData);
                    new ImportManager(classLoader).addStaticImport(mockMvcResultMatchersType, "status", testOutputData);
                    String name = assertionUtil.findVariableName(pathOutputData, result, pathOutputData.getVariableScope(), testOutputData);
                    // With an exception variable named ex, the argument becomes
                    // "status().is(ex.getStatusCode().value())".
                    statements.add(new BasicStatement(new MethodCallBean(andExpectPrefix, statusIsFormat.formatted(name + ".getStatusCode().value()"))));
                    // The exception type name is resolved through TypeNameResolver against this
                    // output, so the emitted name matches how the output handles imports.
                    statements.add(new BasicStatement(new MethodCallBean(andExpectPrefix, "result -> assertTrue(result.getResolvedException() instanceof "
                            + typeUtil.resolveTypeName("org.springframework.web.server.ResponseStatusException", testOutputData) + ")")));
                } else {
                    addExceptionAssertions(result, pathOutputData, testOutputData, statements);
                }
            } else {
                addResultAssertions(result, pathOutputData, statements, testOutputData);
            }

            // Statements whose bean is a StandaloneStatementBean are left out of the assertAll
            // body.
            List<TestStatement> assertionListStatements = assertionUtil.collectAssertionStatements(pathOutputData, statements, testOutputData);
            List<TestStatement> filteredStatements = assertionListStatements.stream().filter(statement -> !(statement.getBean() instanceof StandaloneStatementBean)).toList();
            StatementListUtil.normalize(filteredStatements);
            // An empty list produces no assertAll statement, so the path gets no assertion block.
            if (CollectionUtils.isNotEmpty(filteredStatements)) {
                addAssertAllStatement(testOutputData, filteredStatements, pathOutputData);
            }
        }
    }

    /**
     * Checks the thrown result in the generated test, then its type, then its cause chain,
     * starting from the expression "result.getCause()".
     */
    private void addExceptionAssertions(Value result, PathOutputData pathOutputData, TestOutputData testOutputData, List<TestStatement> statements) {
        AssertionUtil assertionUtil = new AssertionUtil(this.classLoader);
        assertionUtil.addResultExceptionCheck(testOutputData, statements, "result");

        // When the value type is null there is no type to compare, so only the result and cause
        // checks are emitted.
        if (result.getValueType() != null) {
            assertionUtil.addExceptionTypeAssertion(statements,
                    assertionUtil.findVariableName(pathOutputData, result, pathOutputData.getVariableScope(), testOutputData),
                    testOutputData, "result");
        }

        assertionUtil.addExceptionCauseAssertions(result, pathOutputData, statements, testOutputData, "result.getCause()");
    }

    private void addResultAssertions(Value result, PathOutputData pathOutputData, List<TestStatement> statements, TestOutputData testOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        // Every branch below emits a status() expectation, so this import is added first, whatever
        // the result kind.
        importManager.addStaticImport(mockMvcResultMatchersType, "status", testOutputData);

        // Error template results are checked by the template's status and by a substring match on
        // its error message.
        if (IxnevioType.RESULT_ERROR_MVC_TEST == result.getIxnevioType()) {
            importManager.addStaticImport(mockMvcResultMatchersType, contentMethod, testOutputData);
            importManager.addStaticImport(hamcrestMatchersType, containsStringMethod, testOutputData);
            ResultErrorMvcTestTemplateContent resultErrorMvcTestTemplateContent = (ResultErrorMvcTestTemplateContent) result.getContent();
            statements.add(new BasicStatement(new MethodCallBean(andExpectPrefix, statusIsFormat.formatted(resultErrorMvcTestTemplateContent.getStatus()))));
            // The message is escaped so it fits inside a Java string literal; the message Bad "id"
            // becomes containsString("Bad \"id\"").
            statements.add(new BasicStatement(new MethodCallBean(andExpectPrefix, "content().string(containsString(\"" + escapeJavaString(resultErrorMvcTestTemplateContent.getMessageResultError()) + "\"))")));
        } else if (hasUnreadableReturn(result)) {
            importManager.addImport(httpStatusType, testOutputData);
            statements.add(new BasicStatement(new MethodCallBean(andExpectPrefix, notAcceptableStatusExpression),
                    ToDoComment.addToDoComment(ToDoComment.RETURNED_ENTITY_HAS_NO_GETTER_TODO_COMMENT, pathOutputData)));
        } else if (responseEntityType.equals(result.getValueType())) {
            addResponseEntityAssertions(result, pathOutputData, statements, testOutputData);
        } else {
            addBodyAssertions(result, pathOutputData, statements, testOutputData);
        }
    }

    /**
     * Backslashes are replaced first; doing that later would double the backslashes that the quote
     * and newline steps add. Only backslash, double quote, newline and carriage return are
     * escaped, and null input returns null.
     */
    private static String escapeJavaString(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void addResponseEntityAssertions(Value result, PathOutputData pathOutputData, List<TestStatement> statements, TestOutputData testOutputData) {
        AssertionUtil assertionUtil = new AssertionUtil(classLoader);
        ImportManager importManager = new ImportManager(classLoader);
        // A mocked ResponseEntity gets only an isOk expectation, with no status or body checks.
        if (result.getIxnevioType() == IxnevioType.MOCK) {
            statements.add(new BasicStatement(new MethodCallBean(andExpectPrefix, okStatusExpression)));
            return;
        }

        String name = assertionUtil.findVariableName(pathOutputData, result, pathOutputData.getVariableScope(), testOutputData);
        // The expected status is read from the entity variable in the generated test at run time,
        // not computed here.
        statements.add(new BasicStatement(new MethodCallBean(andExpectPrefix, statusIsFormat.formatted(name + ".getStatusCode().value()"))));

        // A basic body type, taken from the generic type parameter, is checked by a substring
        // match on String.valueOf(variable.getBody()).
        if (TypeUtil.isBasicType(result.getGenericValueType())) {
            importManager.addStaticImport(mockMvcResultMatchersType, contentMethod, testOutputData);
            importManager.addStaticImport(hamcrestMatchersType, containsStringMethod, testOutputData);
            statements.add(new BasicStatement((new MethodCallBean(andExpectPrefix,
                    "content().string(containsString(String.valueOf(" + assertionUtil.findVariableName(pathOutputData, result, pathOutputData.getVariableScope(), testOutputData) + ".getBody())))"))));
        } else if (!voidType.equals(result.getGenericValueType()) && hasResponseBody(result)) {
            boolean needtoStopGeneration = false;

            // collectProperties returns an empty map unless the content is an ObjectContent; in
            // that case the loop adds nothing and the fallback below runs.
            Map<String, Value> results = collectProperties(result.getContent());
            for (Map.Entry<String, Value> e : results.entrySet()) {
                // The loop does not stop at the first true result, so every property still gets
                // its assertions; one true result is enough to skip the fallback.
                if (addJsonPathAssertions(e.getValue(), testOutputData, statements, pathOutputData, jsonRootPrefix)) {
                    needtoStopGeneration = true;
                }
            }

            if (needtoStopGeneration) {
                return;
            }

            importManager.addImport("org.springframework.test.web.servlet.MvcResult", testOutputData);
            importManager.addImport(ObjectMapper.class.getCanonicalName(), testOutputData);
            importManager.addStaticImport(hamcrestMatchersType, equalToMethod, testOutputData);

            // Fallback: captures the MvcResult so that the not-null content check below has a
            // mvcResult variable to read.
            statements.add(new BasicStatement(VariableDeclarationBean.create("MvcResult", "mvcResult", "resultActions.andReturn()", false)));
            importManager.addImport(result.getGenericValueType(), testOutputData);
            importManager.addStaticImport("org.hamcrest.MatcherAssert", assertThatMethod, testOutputData);

            addNotNullContentAssertion(testOutputData, statements);
        }
    }

    /**
     * Expects mvcResult to be declared already; both call sites add that declaration before
     * calling this.
     */
    private void addNotNullContentAssertion(TestOutputData testOutputData, List<TestStatement> statements) {
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addStaticImport("org.hamcrest.MatcherAssert", assertThatMethod, testOutputData);
        importManager.addStaticImport(hamcrestMatchersType, "notNullValue", testOutputData);
        importManager.addStaticImport(hamcrestMatchersType, "is", testOutputData);
        statements.add(new BasicStatement(new MethodCallBean(assertThatMethod, "mvcResult.getResponse().getContentAsString()", "is(notNullValue())")));
    }

    /**
     * Returns true for any collection or array value, even when no generator exists for its type.
     * For an object, it returns true only when at least one leaf property had both a generator and
     * a serialized name. Object-typed properties recurse with a longer prefix, and leaf properties
     * that fail either test are skipped without output.
     */
    private boolean addJsonPathAssertions(Value value, TestOutputData testOutputData, List<TestStatement> statements,
                      PathOutputData pathOutputData, String prefix) {
        boolean needStopGeneration = false;
        if (value.getIxnevioType().isCollectionOrArray()) {
            addCollectionAssertion(value, testOutputData, statements, pathOutputData, prefix);
            needStopGeneration = true;
        } else {
            Map<String, Value> properties = collectProperties(value.getContent());

            for (Map.Entry<String, Value> entry : properties.entrySet()) {
                if (IxnevioType.OBJECT.equals(entry.getValue().getIxnevioType())) {
                    String fullProperty = prefix + entry.getKey() + ".";
                    // The |= keeps the flag true once any nested level has emitted an assertion.
                    needStopGeneration |= addJsonPathAssertions(entry.getValue(), testOutputData, statements, pathOutputData, fullProperty);

                } else {
                    IxnevioTypeAssertStatementGenerator ixnevioTypeAssertStatementGenerator =
                            IxnevioTypeAssertStatementGeneratorFactory.create(this.classLoader, entry.getValue().getIxnevioType());

                    // The serialized name is looked up on the enclosing value's class, because the
                    // field is declared there rather than on the property's type.
                    String propertyName = ClassWrapperCache.getClassWrapper(this.classLoader, value.getValueType())
                            .getSerializedNameForField(entry.getKey());

                    if (ixnevioTypeAssertStatementGenerator != null && propertyName != null) {
                        ixnevioTypeAssertStatementGenerator.generateAssertStatement(propertyName,
                                entry.getValue(), testOutputData, statements, pathOutputData, prefix);
                        needStopGeneration = true;
                    }
                }

            }
        }
        return needStopGeneration;
    }

    /**
     * The generator gets an empty property name, so its assertion targets the prefix path itself;
     * with "$." that is the root array.
     */
    private void addCollectionAssertion(Value value, TestOutputData testOutputData, List<TestStatement> statements, PathOutputData pathOutputData, String prefix) {
        IxnevioTypeAssertStatementGenerator ixnevioTypeAssertStatementGenerator =
                IxnevioTypeAssertStatementGeneratorFactory.create(this.classLoader, value.getIxnevioType());

        if (ixnevioTypeAssertStatementGenerator != null) {
            ixnevioTypeAssertStatementGenerator.generateAssertStatement("", value, testOutputData,
                    statements, pathOutputData, prefix);
        }
    }


    // True when the returned object, or one of its properties, was created without any getter method
    public boolean hasUnreadableReturn(Value returnValue) {
        // Only the value itself and its direct properties are examined; a getter-less object
        // nested two levels down is not detected.
        Content content = returnValue.getContent();
        // Boolean.TRUE.equals treats a null flag as false.
        if (content instanceof NewInstanceContent && Boolean.TRUE.equals(
                ((NewInstanceContent) content).getNotHasAnyGetterMethodPresent())) {
            return true;
        }

        Map<String, Value> properties = collectProperties(content);
        for (Value value : properties.values()) {
            Content valueContent = value.getContent();
            if (valueContent instanceof NewInstanceContent && Boolean.TRUE.equals(
                    ((NewInstanceContent) valueContent).getNotHasAnyGetterMethodPresent())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Merges the properties map with the content's parameters into a new map, so the source map is
     * not changed. Properties win on a name clash: properties {id} and parameters [id, name] give
     * id from properties and name from the parameters. Content that is not an ObjectContent yields
     * an immutable empty map.
     */
    private Map<String, Value> collectProperties(Content content) {
        if (content instanceof ObjectContent) {
            ObjectContent objectContent = (ObjectContent) content;
            Map<String, Value> results = new HashMap<>(objectContent.getPropertiesMap());
            objectContent.getParameters()
                    .forEach(param -> {
                        if (!results.containsKey(param.getName())) {
                            results.put(param.getName(), param.getValue());
                        }
                    });
            return results;
        }
        return Map.of();
    }

    private void addBodyAssertions(Value result, PathOutputData pathOutputData, List<TestStatement> statements, TestOutputData testOutputData) {
        AssertValueGenerator assertValueGenerator = new AssertValueGenerator(classLoader);
        AssertionUtil assertionUtil = new AssertionUtil(classLoader);
        ImportManager importManager = new ImportManager(classLoader);
        List<TestStatement> pathStatements = pathOutputData.getStatements();
        // Defaults to 200 OK unless a setStatus call appears among the path statements; if several
        // appear, the last one wins.
        String responseStatus = okStatusExpression;

        for (TestStatement pathStatement : pathStatements) {
            if (pathStatement.getBean() instanceof MethodExercisedBean && "setStatus".equals(((MethodExercisedBean) pathStatement.getBean()).getMethodExercised().getName())) {
                importManager.addImport(httpStatusType, testOutputData);
                String status = HttpStatus.getStatusCode(((MethodExercisedBean) pathStatement.getBean()).getArgumentValue());
                String statusFormat = "status().is(HttpStatus.%s.value())";
                // If HttpStatus.getStatusCode returns CREATED, this becomes
                // "status().is(HttpStatus.CREATED.value())".
                responseStatus = String.format(statusFormat, status);
            }
        }
        statements.add(new BasicStatement(new MethodCallBean(andExpectPrefix, responseStatus)));

        if (TypeUtil.isBasicType(result.getValueType())) {
            importManager.addStaticImport(mockMvcResultMatchersType, contentMethod, testOutputData);
            importManager.addStaticImport(hamcrestMatchersType, containsStringMethod, testOutputData);

            StringBuilder resultString = new StringBuilder();
            // A String result is emitted in its text form directly; other basic types are wrapped
            // in String.valueOf so that containsString receives a String.
            if (result.getValueType().equals("java.lang.String")) {
                resultString.append(result.toTextFormat(new ValueTextFormatter(this.classLoader, testOutputData)));
            } else {
                resultString.append("String.valueOf(").append(result.toTextFormat(new ValueTextFormatter(this.classLoader, testOutputData))).append(")");
            }
            statements.add(new BasicStatement(new MethodCallBean(andExpectPrefix,
                    "content().string(containsString(" + resultString + "))")));
        } else if (IxnevioType.VOID != result.getIxnevioType()) {
            // When JSON path assertions were emitted, the MvcResult read and comparison below are
            // not generated.
            if (addJsonPathAssertions(result, testOutputData, statements, pathOutputData, jsonRootPrefix)) {
                return;
            }

            importManager.addImport("org.springframework.test.web.servlet.MvcResult", testOutputData);
            statements.add(new BasicStatement(VariableDeclarationBean.create("MvcResult", "mvcResult", "resultActions.andReturn()", false)));
            importManager.addImport(result.getValueType(), testOutputData);
            importManager.addStaticImport("org.hamcrest.MatcherAssert", assertThatMethod, testOutputData);
            // A collection or array body is read into an array of its element type and compared,
            // as List.of(array), with the generated expected value by using equalTo.
            if (result.getIxnevioType().isCollectionOrArray()) {
                importManager.addImport(result.getGenericValueType(), testOutputData);
                String listType = result.getGenericValueType();
                // For an element type whose extracted class name is User, the variable becomes
                // userArrayReturned.
                String listName = StringUtils.decapitalize(ClassUtil.extractClassName(result.getGenericValueType())) + "ArrayReturned";
                statements.add(createArrayReadStatement(listType + "[]", listName, testOutputData, pathOutputData));

                if (TypeUtil.isBasicType(result.getGenericValueType())) {
                    importManager.addStaticImport("org.hamcrest.MatcherAssert", assertThatMethod, testOutputData);
                    importManager.addStaticImport(hamcrestMatchersType, equalToMethod, testOutputData);
                    statements.add(new BasicStatement(new MethodCallBean(assertThatMethod, "List.of(" + listName + ")",
                            "equalTo(" + assertValueGenerator.generateExpectedValue(result, testOutputData, pathOutputData) + ")")));
                } else {
                    String resultToEqual = assertValueGenerator.generateExpectedValue(result, testOutputData, pathOutputData);
                    importManager.addStaticImport(hamcrestMatchersType, equalToMethod, testOutputData);
                    statements.add(new BasicStatement(new MethodCallBean(assertThatMethod, "List.of(" + listName + ")", "equalTo(" + resultToEqual + ")")));

                }
            } else {
                // The variable name is looked up first through AssertionUtil and then in the
                // scoped registry by the value's UUID. With no variable, the test expects an empty
                // body; otherwise it expects a non-null body.
                String var = assertionUtil.findVariableName(pathOutputData, result, pathOutputData.getVariableScope(), testOutputData);

                if (var == null) {
                    ScopedGeneratorVariable scopedGeneratorVariable = ScopedVariableRegistry.find(pathOutputData, result.getUuid());
                    var = scopedGeneratorVariable == null ? null : scopedGeneratorVariable.getVariableName();
                }

                if (var == null) {
                    importManager.addStaticImport(hamcrestMatchersType, equalToMethod, testOutputData);
                    statements.add(new BasicStatement(new MethodCallBean(assertThatMethod, "mvcResult.getResponse().getContentAsString()",
                            "equalTo(\"\")")));
                } else {
                    addNotNullContentAssertion(testOutputData, statements);
                }
            }
        }
    }

    /**
     * The class literal is the resolved type name plus ".class", for example User[].class for an
     * array of User.
     */
    private BasicStatement createArrayReadStatement(String type, String listName,
                                           TestOutputData testOutputData,
                                           PathOutputData pathOutputData) {
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        return createReadValueStatement(type, listName, typeNameResolver.resolveTypeName(type, testOutputData) + ".class", testOutputData, pathOutputData);
    }

    private BasicStatement createReadValueStatement(String type, String listName, String classValue,
                                          TestOutputData testOutputData,
                                          PathOutputData pathOutputData) {
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        ImportManager importManager = new ImportManager(classLoader);
        ClassLoaderUtil classLoaderUtil = new ClassLoaderUtil(classLoader);

        String comment = null;
        if (!classLoaderUtil.hasEqualsMethod(type.replace("[]", ""))) {
            comment = ToDoComment.addToDoComment(ToDoComment.EQUALS_METHOD_TODO_COMMENT, ClassUtil.extractClassName(type), pathOutputData);
        }

        importManager.addImport(ObjectMapper.class.getCanonicalName(), testOutputData);

        return new BasicStatement(VariableDeclarationBean.create(typeNameResolver.resolveTypeName(type, testOutputData), listName,
                "new ObjectMapper().readValue(mvcResult.getResponse().getContentAsString(), " + classValue + ")", true),
                comment);
    }


    /**
     * True only when the entity was built through body(x) or ok(x) and the first argument's type
     * is not NULL.
     */
    private boolean hasResponseBody(Value resultValue) {
        return resultValue.getContent() != null && (isBodyMethodReturn(resultValue.getContent()) || isOkStaticReturn(resultValue.getContent()));
    }

    private boolean isBodyMethodReturn(Content content) {
        if (content instanceof MethodReturnContentFromValue) {
            return "body".equals(((MethodReturnContentFromValue) content).getMethodName()) &&
                    !((MethodReturnContentFromValue) content).getParameters().isEmpty() && ((MethodReturnContentFromValue) content).getParameters().get(0).getValue().getIxnevioType() != IxnevioType.NULL;
        }
        return false;
    }

    private boolean isOkStaticReturn(Content content) {
        if (content instanceof StaticMethodReturnContent) {
            return "ok".equals(((StaticMethodReturnContent) content).getMethod()) &&
                    !((StaticMethodReturnContent) content).getParameters().isEmpty() &&
                    ((StaticMethodReturnContent) content).getParameters().get(0).getValue().getIxnevioType() != IxnevioType.NULL;
        }
        return false;
    }

    protected void importAssertTrue(TestOutputData testOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addStaticImport("org.junit.jupiter.api.Assertions", "assertTrue", testOutputData);
    }

    protected void addAssertAllStatement(TestOutputData testOutputData, List<TestStatement> statements,
                                                      PathOutputData pathOutputData) {
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addStaticImport("org.junit.jupiter.api.Assertions", "assertAll", testOutputData);

        StringJoiner comments = new StringJoiner("\n");
        statements.stream().filter(s -> s.getComment() != null).forEach(s -> comments.add(s.getComment()));

        pathOutputData.getStatements().add(new BasicStatement(new AssertAllBean(statements), comments.toString()));
    }
}
