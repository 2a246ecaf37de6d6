/*
 * Builds the assertion statements of a generated MockMvc test for each path input of each method,
 * based on that path's result parameter. Exception results get one of two treatments. A
 * ResponseStatusException type gets status and resolved-exception checks, and any other exception
 * gets cause and message asserts. All other results go through generateAssertWebMvcTestTemplate,
 * which picks between the error-template, not-acceptable, ResponseEntity and plain-return
 * branches. Object results are walked recursively into jsonPath asserts by type-specific
 * generators; if none come out, the code falls back to reading the MvcResult content. Imports are
 * registered on the shared TestOutputData as statements are made, and each path's asserts end up
 * in one assertAll.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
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
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.bean.AssertAllStateData;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.statements.bean.ObjectStateData;
import ai.ixnevio.core.generator.statements.bean.VerifiedDependencyStateData;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.HttpStatus;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.ObjectCreatorUtil;
import ai.ixnevio.core.generator.util.SpringSpecialClassUtil;
import ai.ixnevio.core.generator.util.StatementUtil;
import ai.ixnevio.core.generator.util.TestAssertUtil;
import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.parser.EqualsMethodDetector;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.collections4.CollectionUtils;

public class SpecificAssertStatementWebMvcHandler extends ClassDataHandler {

    public static final String EQUAL_TO = "equalTo";
    public static final String ASSERT_THAT = "assertThat";
    public static final String RESULT_MOCK_MVC_RESULT_MATCHERS = "org.springframework.test.web.servlet.result.MockMvcResultMatchers";
    public static final String HAMCREST_MATCHERS = "org.hamcrest.Matchers";
    /**
     * Receiver prefix for every andExpect assert; the generated test must declare a resultActions
     * variable, which the fallbacks also use through resultActions.andReturn().
     */
    public static final String RESULT_ACTIONS_AND_EXPECT = "resultActions.andExpect";
    private static final String RESPONSE_ENTITY_CLASS = "org.springframework.http.ResponseEntity";
    private static final String VOID_CLASS = "java.lang.Void";

    private static final String STATUS_IS_OK_STATEMENT = "status().isOk()";

    private static final String STATUS_IS_NOT_ACCEPTABLE_STATEMENT = "status().is(HttpStatus.NOT_ACCEPTABLE.value())";
    private static final String CONTENT = "content";
    private static final String CONTAINS_STRING = "containsString";
    /**
     * Format template for status checks, e.g. STATUS_IS.formatted("404") gives "status().is(404)".
     */
    protected static final String STATUS_IS = "status().is(%s)";

    public static final String JSON_PATH = "jsonPath";

    public static final String HAS_SIZE = "hasSize";

    public static final String MAP_WITH_SIZE = "aMapWithSize";

    public static final String HTTP_STATUS_CLASS = "org.springframework.http.HttpStatus";

    /**
     * Root of every jsonPath expression; nested object keys are appended with a trailing dot, so
     * key "address" turns "$." into "$.address.".
     */
    public static final String JSON_PATH_PREFIX = "$.";
    EqualsMethodDetector equalsMethodDetector = DependencyInjector.getInstanceFromInjector(EqualsMethodDetector.class);

    @Override
    public void process(final TestGenerationData inputData, final TestOutputData outputData) {
        // Each path input gets a fresh statement list; only the import set in outputData and the
        // path-level statements are written across iterations.
        for (var methodLevelGenerationData : inputData.getClassLevelGenerationData().getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
                var pathInputParameters = data.getInput();
                var pathOutputData = outputData.getPathOutputData(data);
                List<TestStatement> statements = new ArrayList<>();
                // The result parameter is used straight away, so every path input is expected to
                // carry one with a value.
                InputParameter resultParameter = pathInputParameters.findResultParameter();
                Value resultValue = resultParameter.getValue();
                if (IxnevioType.EXCEPTION == resultValue.getIxnevioType()) {
                    // For a ResponseStatusException result, the expected HTTP status is read from
                    // the named expected exception object as <name>.getStatusCode().value(), and a
                    // lambda checks that the resolved exception is of that type.
                    if (SpringSpecialClassUtil.isClassTypeResponseStatusException(resultValue.getValueType())) {
                        addAssertTrueImportStatement(outputData);
                        ImportUtil.addStaticImportStatement(RESULT_MOCK_MVC_RESULT_MATCHERS, "status", outputData);
                        String responseStatusExceptionObject =
                                TestAssertUtil.getObjectNameForResultValue(pathOutputData, resultValue,
                                        pathOutputData.getPathIdentifier(), outputData);
                        statements.add(
                                new TestAssertStatement(
                                        new AssertStateData(
                                                RESULT_ACTIONS_AND_EXPECT,
                                                STATUS_IS.formatted(
                                                        responseStatusExceptionObject + ".getStatusCode().value()"))));

                        // extractClassNameForImport supplies the class name that is written into
                        // the generated instanceof check.
                        statements.add(
                                new TestAssertStatement(
                                        new AssertStateData(
                                                RESULT_ACTIONS_AND_EXPECT,
                                                "result -> assertTrue(result.getResolvedException() instanceof "
                                                + GeneratorClassUtil.extractClassNameForImport(
                                                        "org.springframework.web.server.ResponseStatusException",
                                                        outputData) + ")")));
                    } else {
                        // Any other exception type gets non-null, cause and message asserts
                        // instead of MockMvc status checks.
                        generateAssertExceptionThrown(resultValue, pathOutputData, outputData, statements);
                    }
                } else
                    generateAssertWebMvcTestTemplate(resultValue, pathOutputData, statements, outputData);
                // verifiedDependencyStatements may add dependency-verification statements; the
                // filter removes them, so only assertions reach the assertAll block.
                List<TestStatement> allAssertStatements = TestAssertUtil
                        .verifiedDependencyStatements(pathOutputData, statements, outputData).stream()
                        .filter(testStatement -> !(testStatement.getStateData() instanceof VerifiedDependencyStateData))
                        .toList();
                // Assert comments are added before the emptiness check, so the list passed on is
                // already annotated.
                StatementUtil.addAssertComment(allAssertStatements);
                // When no assertion was produced, no assertAll statement or assertAll import is
                // added for this path.
                if (CollectionUtils.isNotEmpty(allAssertStatements)) {
                    addAssertionStatements(outputData, allAssertStatements, pathOutputData);
                }
            }
        }
    }

    /**
     * Asserts that the generated "result" is not null, then checks the cause type against the
     * named expected exception, then adds message and cause asserts on result.getCause().
     */
    private void generateAssertExceptionThrown
            (
                    Value resultValue,
                    PathOutputData pathOutputData,
                    final TestOutputData outputData,
                    List<TestStatement> statements
            ) {

        TestAssertUtil.addAssertResultNotNullStatement(outputData, statements, "result");
        // When the value type is unknown, only the cause-type assertion is skipped; the not-null
        // and message/cause asserts are still added.
        if (resultValue.getValueType() != null) {
            String objectNameForThrownException = TestAssertUtil.getObjectNameForResultValue(pathOutputData,
                    resultValue, pathOutputData.getPathIdentifier(), outputData);
            TestAssertUtil.addAssertExceptionCauseStatement(statements, objectNameForThrownException, outputData, "result");
        }
        TestAssertUtil.addAssertExceptionMessageAndCauseStatements(resultValue, pathOutputData, statements, outputData,
                "result.getCause()");

    }

    /**
     * Checks run in a fixed order: error template, then not-acceptable, then ResponseEntity or
     * plain return. The first match returns, and the status import is registered for every branch.
     */
    private void generateAssertWebMvcTestTemplate(Value resultValue, PathOutputData pathOutputData,
                                                  List<TestStatement> statements, TestOutputData outputData
    ) {
        ImportUtil.addStaticImportStatement(RESULT_MOCK_MVC_RESULT_MATCHERS, "status", outputData);
        // For an error template, two asserts are added: the status comes from the content as
        // given, and the body must contain the error message. For example, status 400 and message
        // "bad" give status().is(400) and content().string(containsString("bad")).
        if (IxnevioType.RESULT_ERROR_MVC_TEST == resultValue.getIxnevioType()) {
            ImportUtil.addStaticImportStatement(RESULT_MOCK_MVC_RESULT_MATCHERS, CONTENT, outputData);
            ImportUtil.addStaticImportStatement(HAMCREST_MATCHERS, CONTAINS_STRING, outputData);
            // The cast relies on the RESULT_ERROR_MVC_TEST type always carrying
            // ResultErrorMvcTestTemplateContent.
            ResultErrorMvcTestTemplateContent resultErrorMvcTestTemplateContent =
                    (ResultErrorMvcTestTemplateContent) resultValue.getContent();
            statements.add(
                    new TestAssertStatement(
                            new AssertStateData(
                                    RESULT_ACTIONS_AND_EXPECT,
                                    STATUS_IS.formatted(resultErrorMvcTestTemplateContent.getStatus()))));

            statements.add(
                    new TestAssertStatement(
                            new AssertStateData(
                                    RESULT_ACTIONS_AND_EXPECT,
                                    CONTENT + "().string(" + CONTAINS_STRING + "(\""
                                    + StringUtils.escape(resultErrorMvcTestTemplateContent.getMessageResultError())
                                    + "\"))")));
            return;
        }
        if (addAssertForStatusNotAcceptable(resultValue)) {
            ImportUtil.addImportStatement(HTTP_STATUS_CLASS, outputData);
            statements.add(
                    new TestAssertStatement(
                            new AssertStateData(RESULT_ACTIONS_AND_EXPECT, STATUS_IS_NOT_ACCEPTABLE_STATEMENT),
                            ToDoComment.addToDoComment(ToDoComment.RETURNED_ENTITY_HAS_NO_GETTER_TODO_COMMENT,
                                    pathOutputData)));
            return;
        }
        // The match is on the exact type name, so any other class name takes the
        // non-ResponseEntity path.
        if (RESPONSE_ENTITY_CLASS.equals(resultValue.getValueType())) {
            // Handle ResponseEntity separately
            generateAssertsForResponseEntity(resultValue, pathOutputData, statements, outputData);
        } else {
            // Handle non-ResponseEntity separately
            generateAssertsForNonResponseEntity(resultValue, pathOutputData, statements, outputData);
        }
    }

    /**
     * For a mocked ResponseEntity, only status().isOk() is asserted. Otherwise the status is taken
     * from the named expected entity, and the body check depends on the generic type.
     */
    private void generateAssertsForResponseEntity(Value resultValue, PathOutputData pathOutputData,
                                                  List<TestStatement> statements, TestOutputData outputData) {
        if (resultValue.getIxnevioType() == IxnevioType.MOCK) {
            statements.add(new TestAssertStatement(
                    new AssertStateData(RESULT_ACTIONS_AND_EXPECT, STATUS_IS_OK_STATEMENT)));
            return;
        }
        // Add status assert
        statements.add(
                new TestAssertStatement(
                        new AssertStateData(
                                RESULT_ACTIONS_AND_EXPECT,
                                STATUS_IS.formatted(TestAssertUtil
                                        .getObjectNameForResultValue(pathOutputData, resultValue,
                                                pathOutputData.getPathIdentifier(), outputData)
                                        + ".getStatusCode().value()")
                        )
                )
        );

        // Add data assert for basic types
        if (TypeUtil.isBasicType(resultValue.getGenericValueType())) {
            // For a basic generic type, the body is checked as text:
            // content().string(containsString(String.valueOf(<name>.getBody()))), so a body of 42
            // must appear as "42" in the response.
            ImportUtil.addStaticImportStatement(RESULT_MOCK_MVC_RESULT_MATCHERS, CONTENT, outputData);
            ImportUtil.addStaticImportStatement(HAMCREST_MATCHERS, CONTAINS_STRING, outputData);
            statements.add(
                    new TestAssertStatement(
                            new AssertStateData(
                                    RESULT_ACTIONS_AND_EXPECT,
                                    CONTENT + "().string(" + CONTAINS_STRING
                                    + "(String.valueOf(" + TestAssertUtil
                                            .getObjectNameForResultValue(pathOutputData, resultValue,
                                                    pathOutputData.getPathIdentifier(), outputData)
                                            + ".getBody())))")));
        } else {
            // A Void body gets no content assert; only the status assert remains.
            if (VOID_CLASS.equals(resultValue.getGenericValueType())) {
                // Do nothing
            } else if (isBodySet(resultValue)) {
                boolean stateVerificationAssertAdded = false;
                // The merged property and parameter values are processed at the root prefix; any
                // jsonPath assert produced ends the method early.
                Map<String, Value> parametersMap = getParametersMap(resultValue.getContent());
                for (Map.Entry<String, Value> entry : parametersMap.entrySet()) {
                    if (processParameters(entry.getValue(), outputData, statements, pathOutputData,
                            JSON_PATH_PREFIX)) {
                        stateVerificationAssertAdded = true;
                    }
                }
                if (stateVerificationAssertAdded) {
                    return;
                }
                // interact with response to get the actual object
                ImportUtil.addImportStatement("org.springframework.test.web.servlet.MvcResult", outputData);
                ImportUtil.addImportStatement(ObjectMapper.class.getCanonicalName(), outputData);
                ImportUtil.addStaticImportStatement(HAMCREST_MATCHERS, EQUAL_TO, outputData);

                statements.add(new TestAssertStatement(
                        ObjectStateData.stateDataForNewObject(
                                "MvcResult", "mvcResult", "resultActions.andReturn()",
                                false)));
                ImportUtil.addImportStatement(resultValue.getGenericValueType(), outputData);
                ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert", ASSERT_THAT, outputData);

                addIsNotNullStatement(outputData, statements);
            }
        }
    }

    /**
     * Emits assertThat on mvcResult.getResponse().getContentAsString() with is(notNullValue()).
     * Callers must already have added the mvcResult declaration to the same list, which both call
     * sites do just before.
     */
    private void addIsNotNullStatement(TestOutputData outputData, List<TestStatement> statements) {
        ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert", ASSERT_THAT, outputData);
        ImportUtil.addStaticImportStatement(HAMCREST_MATCHERS, "notNullValue", outputData);
        ImportUtil.addStaticImportStatement(HAMCREST_MATCHERS, "is", outputData);
        statements.add(
                new TestAssertStatement(
                        new AssertStateData(
                                ASSERT_THAT, "mvcResult.getResponse().getContentAsString()",
                                "is(notNullValue())")));
    }

    /**
     * Recursively turns a value into jsonPath asserts and reports whether any were made. For
     * example, an object with an OBJECT property "address" holding a String "city" recurses with
     * prefix "$.address.", and the String generator receives city's serialized name with that
     * prefix.
     */
    private boolean processParameters(Value value, TestOutputData outputData,
                                      List<TestStatement> statements, PathOutputData pathOutputData, String jsonPathPrefix) {
        boolean assertStatementsGenerated = false;
        // A collection or array is handed off whole at the current prefix and counted as
        // generated, even if no generator exists for its type.
        if (IxnevioType.isCollectionOrArray(value.getIxnevioType())) {
            handleJsonPathAssertWhenResultValueIsCollectionOrArray(value, outputData, statements, pathOutputData,
                    jsonPathPrefix);
            assertStatementsGenerated = true;
        } else {
            Map<String, Value> parametersMap = getParametersMap(value.getContent());
            for (Map.Entry<String, Value> entry : parametersMap.entrySet()) {
                if (IxnevioType.OBJECT.equals(
                        entry.getValue().getIxnevioType())) {
                    var updatedPrefix =
                            jsonPathPrefix + entry.getKey() + ".";
                    // The |= keeps the result true once any nested level has produced an assert.
                    assertStatementsGenerated |=
                            processParameters(entry.getValue(), outputData, statements, pathOutputData, updatedPrefix);
                } else {
                    IxnevioTypeAssertStatementGenerator assertGenerator =
                            IxnevioTypeAssertStatementGeneratorFactory.getAssertGenerator(
                                    entry.getValue().getIxnevioType());
                    // Serialized names are looked up on the class of the value being walked, so at
                    // nested levels this is the nested object's class.
                    ClassWrapper wrapper =
                            ClassWrapperCache.getInstance().getClassWrapper(value.getValueType());
                    String serializedFieldName = wrapper.getSerializedNameForField(entry.getKey());
                    // A field is skipped when its type has no generator or its class wrapper gives
                    // no serialized name; such fields do not count as generated.
                    if (null != assertGenerator && null != serializedFieldName) {
                        assertGenerator.generateAssertStatement(
                                serializedFieldName,
                                entry.getValue(),
                                outputData, statements, pathOutputData, jsonPathPrefix);
                        assertStatementsGenerated = true;
                    }
                }
            }
        }
        return assertStatementsGenerated;
    }

    /**
     * Passes an empty field name, so the collection generator targets the prefix itself, e.g. "$."
     * for a top-level list. With no generator for the type, nothing is emitted.
     */
    private void handleJsonPathAssertWhenResultValueIsCollectionOrArray(Value value,
                                                                        TestOutputData outputData,
                                                                        List<TestStatement> statements,
                                                                        PathOutputData pathOutputData,
                                                                        String jsonPathPrefix) {
        IxnevioTypeAssertStatementGenerator assertGenerator =
                IxnevioTypeAssertStatementGeneratorFactory.getAssertGenerator(value.getIxnevioType());
        if (null != assertGenerator) {
            assertGenerator.generateAssertStatement("", value, outputData, statements, pathOutputData, jsonPathPrefix);
        }
    }

    /**
     * Inspects the value itself and then only one level of its properties and parameters; deeper
     * nested values are not checked. Content that is not ObjectContent yields an empty map, so
     * only the top-level check can return true.
     */
    public boolean addAssertForStatusNotAcceptable(Value resultValue) {

        Content content = resultValue.getContent();
        if (notHasAnyGetterMethodPresent(resultValue)) {
            return true;
        }

        Map<String, Value> parametersMap = getParametersMap(content);
        for (Value parameterValue : parametersMap.values()) {
            if (notHasAnyGetterMethodPresent(parameterValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only values built with NewInstanceContent can count as getter-less; any other content
     * returns false without looking at the class.
     */
    boolean notHasAnyGetterMethodPresent(Value resultValue) {
        if (resultValue.getContent() instanceof NewInstanceContent) {
            var classWrapper = ClassWrapperCache.getInstance().getClassWrapper(resultValue.getValueType());
            return !classWrapper.hasAnyGetterMethod();
        }
        return false;
    }

    /**
     * Properties take precedence over constructor-style parameters of the same name: a property
     * "id"→A and a parameter "id"→B keep A. Non-object content gives an immutable empty map.
     */
    private Map<String, Value> getParametersMap(Content content) {
        if (content instanceof ObjectContent objectContent) {
            // The result is a HashMap, so callers iterate in unspecified order, and the generated
            // asserts follow that order.
            Map<String, Value> parameters = new HashMap<>(objectContent.getPropertiesMap());
            objectContent.getParameters().forEach(parameter -> {
                if (!parameters.containsKey(parameter.getName())) {
                    parameters.put(parameter.getName(), parameter.getValue());
                }
            });
            return parameters;
        }
        return Map.of();
    }

    /**
     * Default status is isOk. Each path-level when-statement that exercises setStatus replaces it
     * with an HttpStatus constant, and the last one wins. For example, if HttpStatus.getStatusCode
     * returns NOT_FOUND, the check becomes status().is(HttpStatus.NOT_FOUND.value()).
     */
    private void generateAssertsForNonResponseEntity(Value resultValue, PathOutputData pathOutputData,
                                                     List<TestStatement> statements, TestOutputData outputData) {
        List<TestStatement> testStatementList = pathOutputData.getPathLevelStatements();
        var statusStatement = STATUS_IS_OK_STATEMENT;
        // Add status assert
        for (TestStatement testStatement : testStatementList) {
            if (testStatement.getStateData() instanceof WhenStatementStateData whenStatementStateData) {

                if ("setStatus".equals(whenStatementStateData.getMethodExercised().getName())) {
                    ImportUtil.addImportStatement(HTTP_STATUS_CLASS, outputData);

                    String parameters = whenStatementStateData.getParameters();

                    String statusCode = HttpStatus.getStatusCode(parameters);
                    statusStatement = String.format("status().is(HttpStatus.%s.value())", statusCode);
                }
            }
        }
        statements.add(
                new TestAssertStatement(new AssertStateData(RESULT_ACTIONS_AND_EXPECT, statusStatement)));

        // Add data assert
        if (TypeUtil.isBasicType(resultValue.getValueType())) {
            // For a basic type, the expected text goes into containsString. A String value is
            // inserted in its text form directly, and others are wrapped, e.g. an int 5 becomes
            // containsString(String.valueOf(5)).
            ImportUtil.addStaticImportStatement(RESULT_MOCK_MVC_RESULT_MATCHERS, CONTENT, outputData);
            ImportUtil.addStaticImportStatement(HAMCREST_MATCHERS, CONTAINS_STRING, outputData);
            StringBuilder resultValueToVerify = new StringBuilder();
            if (resultValue.getValueType()
                    .equals("java.lang.String")) {
                resultValueToVerify
                        .append(resultValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData)));
            } else {
                resultValueToVerify.append("String.valueOf(");
                resultValueToVerify
                        .append(resultValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData)));

                resultValueToVerify.append(")");
            }
            statements.add(
                    new TestAssertStatement(new AssertStateData(RESULT_ACTIONS_AND_EXPECT,
                            CONTENT + "().string(" + CONTAINS_STRING + "(" + resultValueToVerify + "))")));
        } else {
            // A VOID result gets only the status assert.
            if (IxnevioType.VOID == resultValue.getIxnevioType()) {
                // do nothing
            } else {

                // jsonPath asserts are tried first; if any are produced, no MvcResult parsing is
                // generated.
                boolean stateVerificationDone = processParameters(resultValue, outputData, statements, pathOutputData,
                        JSON_PATH_PREFIX);

                if (stateVerificationDone) {
                    return;
                }
                // Fallback declares mvcResult, and every assert below reads the response through
                // it.
                ImportUtil.addImportStatement("org.springframework.test.web.servlet.MvcResult", outputData);

                statements.add(
                        new TestAssertStatement(ObjectStateData.stateDataForNewObject(
                                "MvcResult", "mvcResult", "resultActions.andReturn()",
                                false)));
                ImportUtil.addImportStatement(resultValue.getValueType(), outputData);
                ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert", ASSERT_THAT, outputData);
                // For a collection or array, the response is parsed by ObjectMapper into an array
                // of the element type. That array is wrapped in List.of and compared with equalTo
                // against a list built by ObjectCreatorUtil, e.g. element type com.x.UserDto gives
                // variable userDtoArrayReturned of type UserDto[].
                if (IxnevioType.isCollectionOrArray(resultValue.getIxnevioType())) {

                    ImportUtil.addImportStatement(resultValue.getGenericValueType(), outputData);

                    String className = resultValue.getGenericValueType();
                    String variableName = StringUtils
                            .decapitalize(ClassUtil.extractClassName(
                                    resultValue.getGenericValueType()))
                            + "ArrayReturned";
                    statements.add(createParsedResponseObject(className + "[]", variableName, outputData, pathOutputData));
                    // Basic and non-basic element types produce the same assert shape; the
                    // branches differ only in the imports they register and in when the expected
                    // list is built.
                    if (TypeUtil.isBasicType(resultValue.getGenericValueType())) {
                        ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert",
                                ASSERT_THAT,
                                outputData);
                        ImportUtil.addStaticImportStatement(HAMCREST_MATCHERS, EQUAL_TO, outputData);
                        statements
                                .add(new TestAssertStatement(
                                        new AssertStateData(ASSERT_THAT,
                                                "List.of(" + variableName
                                                + ")", "equalTo("
                                                + ObjectCreatorUtil.createObjectList(
                                                resultValue,
                                                outputData,
                                                pathOutputData) + ")")));
                    } else {
                        String resultListName = ObjectCreatorUtil.createObjectList(resultValue,
                                outputData, pathOutputData);
                        ImportUtil.addStaticImportStatement(HAMCREST_MATCHERS, EQUAL_TO, outputData);
                        statements.add(
                                new TestAssertStatement(
                                        new AssertStateData(ASSERT_THAT,
                                                "List.of(" + variableName + ")",
                                                "equalTo(" + resultListName + ")")));
                    }
                } else {
                    // A single object is looked up by name, then by the value's UUID among
                    // generated variables. With neither found, the response body must equal "",
                    // and with a name found only non-null content is asserted.
                    String result =
                            TestAssertUtil.getObjectNameForResultValue(pathOutputData, resultValue,
                                    pathOutputData.getPathIdentifier(), outputData);
                    if (result == null) {
                        GeneratorVariable variable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData,
                                resultValue.getUuid());
                        result = variable == null ? null : variable.getReferenceName();
                    }
                    if (result == null) {
                        ImportUtil.addStaticImportStatement(HAMCREST_MATCHERS, EQUAL_TO, outputData);
                        statements.add(new TestAssertStatement(
                                new AssertStateData(ASSERT_THAT,
                                        "mvcResult.getResponse().getContentAsString()",
                                        "equalTo(\"\")")));
                    } else {
                        // add not null statement
                        addIsNotNullStatement(outputData, statements);
                    }
                }
            }
        }
    }

    /**
     * Builds the class literal by appending ".class" to the name extractClassNameForImport returns
     * for classType, then delegates to the full overload.
     */
    private TestAssertStatement createParsedResponseObject(String classType, String variableName, TestOutputData outputData, PathOutputData data) {
        return createParsedResponseObject(classType, variableName, GeneratorClassUtil.extractClassNameForImport(classType, outputData) + ".class", outputData, data);
    }

    private TestAssertStatement createParsedResponseObject(String classType, String variableName, String actualResponseObjectClass, TestOutputData outputData, PathOutputData data) {
        String comment = null;
        if (!equalsMethodDetector.isEqualsMethodPresent(classType.replace("[]", ""))) {
            comment = ToDoComment.addToDoComment(ToDoComment.EQUALS_METHOD_TODO_COMMENT, ClassUtil.extractClassName(classType), data);
        }
        ImportUtil.addImportStatement(ObjectMapper.class.getCanonicalName(), outputData);
        // The generated expression reads mvcResult, so a mvcResult declaration must come earlier
        // in the same statement list.
        return new TestAssertStatement(
                ObjectStateData.stateDataForNewObject(GeneratorClassUtil.extractClassNameForImport(classType, outputData), variableName,
                        "new ObjectMapper().readValue(mvcResult.getResponse().getContentAsString(), " + actualResponseObjectClass + ")", true), comment);
    }

    /**
     * Null content counts as no body.
     */
    private boolean isBodySet(Value value) {
        return null != value.getContent() && (isBodyMethodReturnContent(value.getContent()) ||
                isOkStaticMethod(value.getContent()));
    }

    private boolean isBodyMethodReturnContent(Content valueContent) {
        if (valueContent instanceof MethodReturnContentFromValue) {
            var content = (MethodReturnContentFromValue) valueContent;
            // True only for a body(...) call whose first argument is not a NULL-typed value; an
            // empty argument list gives false.
            return "body".equals(content.getMethodName()) && !content.getParameters().isEmpty() && content.getParameters()
                    .get(0)
                    .getValue()
                    .getIxnevioType() != IxnevioType.NULL;
        }
        return false;
    }

    private boolean isOkStaticMethod(Content valueContent) {
        if (valueContent instanceof StaticMethodReturnContent) {
            var content = (StaticMethodReturnContent) valueContent;
            // Same rule as for body(...), applied to a static ok(...) call.
            return "ok".equals(content.getMethod()) && !content.getParameters().isEmpty() && content.getParameters()
                    .get(0)
                    .getValue()
                    .getIxnevioType() != IxnevioType.NULL;
        }
        return false;
    }

    protected void addAssertTrueImportStatement(TestOutputData outputData) {
        ImportUtil.addStaticImportStatement("org.junit.jupiter.api.Assertions", "assertTrue", outputData);
    }

    protected void addAssertionStatements(TestOutputData outputData, List<TestStatement> allAssertStatements,
                                          PathOutputData pathOutputData) {
        ImportUtil.addStaticImportStatement("org.junit.jupiter.api.Assertions", "assertAll", outputData);
        StringJoiner commentsJoiner = new StringJoiner("\n");

        allAssertStatements.stream()
                .filter(testStatement -> testStatement.getComment() != null)
                .forEach(testStatement -> commentsJoiner.add(testStatement.getComment()));
        pathOutputData.getPathLevelStatements()
                .add(new TestAssertStatement(new AssertAllStateData(allAssertStatements),
                        commentsJoiner.toString()));
    }

}
