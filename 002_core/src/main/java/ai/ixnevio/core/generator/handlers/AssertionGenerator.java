/*
 * Turns each execution path's recorded result and state-verification inputs into Hamcrest
 * assertThat statements for a generated test. process walks every path, finds its output data and
 * sends the result value to assertValue. assertValue picks a helper from the value's IxnevioType,
 * or else from its type name. Each helper adds the imports its statement needs to the shared
 * TestOutputData and appends a NamedAssertStatement to a list that the caller owns. That list goes
 * through AssertionStatements.buildVerifications and is commented and stored on the path, and the
 * import strings collected from the path's verified dependencies are added last.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.constants.AccessModifiers;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestClassNameExtractor;
import ai.ixnevio.core.generator.statements.CommentStatement;
import ai.ixnevio.core.generator.statements.NamedAssertStatement;
import ai.ixnevio.core.generator.statements.Statement2;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.statements.bean.ReadMethodTodoStateData;
import ai.ixnevio.core.generator.util.AssertionStatements;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.StatementCommentHelper;
import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.generator.util.ValueCodeGenerator;
import ai.ixnevio.core.generator.variables.GeneratorVariables;
import ai.ixnevio.core.parser.ClassInspector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.assertj.core.util.Strings;

/**
 * The protected assert* methods are hooks for subclasses. In this class assertObjectValue emits
 * nothing, so an exception value reaching assertValue produces no statement unless a subclass
 * overrides it.
 */
public class AssertionGenerator extends AbstractHandler {

    /**
     * Suffix that turns an expression into a size call on both sides of a size check, e.g. actual
     * "result" becomes "result.size()".
     */
    public static final String SIZE_CALL = ".size()";

    public AssertionGenerator(ClassLoader classLoader) {
        super(classLoader);
    }

    @Override
    public void process(TestGenerationData testGenerationData, TestOutputData testOutputData) {
        // One AssertionStatements instance serves every path, both for building verifications and
        // for collecting dependency imports.
        AssertionStatements assertionStatements = new AssertionStatements(classLoader);
        for (PathInputLevelGenerationData pathInputData : testGenerationData.getPathInputLevelGenerationData()) {
            String methodReturnType = pathInputData.getMethodReturnType();
            PathInputParameters parameters = pathInputData.getInput();
            InputParameter resultParameter = parameters.findResultParameter();
            // A path with no result parameter is skipped; the remaining paths are still processed.
            if (resultParameter == null) {
                continue;
            }
            // The output data found for this path holds the variable names already bound in the
            // test, which both the result lookup and the state verifications read.
            PathOutputData pathOutputData = testOutputData.findPathOutputByIdentifier(pathInputData);
            Value value = resultParameter.getValue();
            // If the result value was already bound to a test variable, valueReference is that
            // name, and the assertion compares against it instead of rebuilding the expected
            // value.
            String valueReference = GeneratorVariables.getReferenceName(pathOutputData, value.getUuid());
            List<Statement2> statements = new ArrayList<>();
            // Exception results get no result assertion here, but state verifications for the path
            // still run below.
            if (IxnevioType.EXCEPTION != value.getIxnevioType()) {
                if (valueReference != null) {
                    assertEqualToString(testOutputData, valueReference, statements, "result");

                } else {
                    assertValue(testOutputData, pathOutputData, value, statements, "result", methodReturnType);
                }
            }
            // State-verification assertions are appended after the result assertion, so they keep
            // that order in the statements list.
            assertStateVerifications(testGenerationData, testOutputData, parameters, pathOutputData, statements,
                    methodReturnType);
            // The list returned by buildVerifications, not the raw statements list, is what gets
            // commented and stored on the path.
            List<Statement2> assertionGeneratedStatements = assertionStatements
                    .buildVerifications(pathOutputData, statements, testOutputData);
            StatementCommentHelper.addAssertComment(assertionGeneratedStatements);
            pathOutputData.getPathLevelStatements().addAll(assertionGeneratedStatements);
            // Imports for the verified dependencies are added only after the path's statements are
            // stored, once per path.
            Set<String> dependencies = assertionStatements.collectDependencies(pathOutputData.getVerifiedDependencies());
            testOutputData.getTestImportStatementSet().addAll(dependencies);
        }
    }

    /**
     * Emits assertThat(actual, is(nullValue())), registering assertThat, is and nullValue.
     * valueType is imported when ImportManager finds it needed.
     */
    protected void assertNullValue(TestOutputData testOutputData, String valueType, List<Statement2> statements,
            String actual) {
        ImportManager importManager = new ImportManager(classLoader);
        importAssertThat(testOutputData);
        importManager.addStatement("org.hamcrest.MatcherAssert", "assertThat", testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "is", testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "nullValue", testOutputData);
        importManager.addTypeIfNeeded(valueType, testOutputData);
        statements.add(new NamedAssertStatement(
                new AssertStateData("assertThat", actual, "is(nullValue())")));
    }

    /**
     * Emits assertThat(actual, is(notNullValue())). assertValue uses it for NOT_NULL,
     * PRIVATE_INNER_CLASS and MOCK values, which are never compared by content.
     */
    protected void assertNotNullValue(TestOutputData testOutputData, String valueType, List<Statement2> statements,
            String actual) {
        ImportManager importManager = new ImportManager(classLoader);
        importAssertThat(testOutputData);
        importManager.addStatement("org.hamcrest.MatcherAssert", "assertThat", testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "is", testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "notNullValue", testOutputData);
        importManager.addTypeIfNeeded(valueType, testOutputData);
        statements.add(new NamedAssertStatement(
                new AssertStateData("assertThat", actual, "is(notNullValue())")));
    }

    /**
     * valueAsString is pasted in as code, not quoted. For example, the reference "expected1" with
     * actual "result" gives the matcher text equalTo(expected1).
     */
    protected void assertEqualToString(TestOutputData testOutputData, String valueAsString,
            List<Statement2> statements, String actual) {
        ImportManager importManager = new ImportManager(classLoader);
        importAssertThat(testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);
        statements.add(new NamedAssertStatement(new AssertStateData("assertThat", actual,
                "equalTo(" + valueAsString + ")")));
    }

    /**
     * The enum's declaring type is imported because the expected text from toTextFormat refers to
     * it. The TestClassNameExtractor resolves class names against the test being generated.
     */
    protected void assertEnumValue(Value value, List<Statement2> statements, TestOutputData testOutputData,
            String actual) {
        ImportManager importManager = new ImportManager(classLoader);
        importManager.addTypeIfNeeded(value.getValueType(), testOutputData);
        importAssertThat(testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);

        statements.add(new NamedAssertStatement(
                new AssertStateData("assertThat", actual, "equalTo".concat("(")
                        + value.toTextFormat(new TestClassNameExtractor(classLoader, testOutputData)) + ")")));
    }

    /**
     * Built like the enum case, but the value's own type is not imported.
     */
    protected void assertClassValue(Value value, List<Statement2> statements, TestOutputData testOutputData,
            String actual) {
        ImportManager importManager = new ImportManager(classLoader);
        importAssertThat(testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);
        statements.add(new NamedAssertStatement(
                new AssertStateData("assertThat", actual, "equalTo".concat("(")
                        + value.toTextFormat(new TestClassNameExtractor(classLoader, testOutputData)) + ")")));
    }

    /**
     * Doubles are compared with closeTo and a tolerance. Every other basic type is compared with
     * equalTo against the value's text form.
     */
    protected void assertBasicValue(Value value, List<Statement2> statements, TestOutputData testOutputData,
            String methodReturnType, String actual) {
        ImportManager importManager = new ImportManager(classLoader);
        importAssertThat(testOutputData);
        String valueType = value.getValueType();
        NamedAssertStatement assertStatement;
        if (!TypeUtil.isDouble(valueType)) {
            importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);
            String formattedValue = value
                    .toTextFormat(new TestClassNameExtractor(classLoader, testOutputData));

            // Types from java.math are imported because the formatted expected value refers to
            // them by name.
            if (TypeUtil.isJavaMathType(value.getValueType())) {
                importManager.addTypeIfNeeded(value.getValueType(), testOutputData);
            }
            // When both the value and the declared return type are BigDecimal, trailing zeros are
            // stripped on both sides. A result of 1.50 then matches an expected 1.5, where
            // BigDecimal.equals would fail because the scales differ.
            if (TypeUtil.isBigDecimal(value.getValueType()) && TypeUtil.isBigDecimal(methodReturnType)) {
                formattedValue = Strings.concat(formattedValue, ".stripTrailingZeros()");
                actual = Strings.concat(actual, ".stripTrailingZeros()");
            }
            assertStatement = new NamedAssertStatement(new AssertStateData("assertThat", actual,
                    "equalTo".concat("(").concat(formattedValue).concat(")")));
        } else {
            importManager.addStatement("org.hamcrest.Matchers", "closeTo", testOutputData);
            // Hamcrest's closeTo matches Double. When the declared return type is not double,
            // actual is prefixed with a cast, so "result" becomes "(Double)result".
            String cast = !TypeUtil.isDouble(methodReturnType) ? "(" + Double.class.getSimpleName() + ")" : "";
            assertStatement = new NamedAssertStatement(new AssertStateData("assertThat",
                    cast.concat(actual),
                    "closeTo(".concat(value.toTextFormat(new TestClassNameExtractor(classLoader, testOutputData)))
                            .concat(",0.00001)")));
        }
        statements.add(assertStatement);
    }

    /**
     * Shared dispatcher for the result and for every state-verification value. actual is the
     * expression under test, and methodReturnType is the tested method's declared return type,
     * which the collection, iterator and basic branches consult.
     */
    protected void assertValue(TestOutputData testOutputData, PathOutputData pathOutputData, Value value,
            List<Statement2> statements, String actual,
            String methodReturnType) {
        String valueType = value.getValueType();

        // The first matching branch wins. Ixnevio-type checks come before the type-name checks, so
        // a NULL value of a basic type still gets is(nullValue()). Mocks and private inner classes
        // only get a not-null check, and VOID values produce no statement.
        if (IxnevioType.NULL.equals(value.getIxnevioType())) {
            assertNullValue(testOutputData, valueType, statements, actual);
        } else if (IxnevioType.NOT_NULL.equals(value.getIxnevioType())) {
            assertNotNullValue(testOutputData, valueType, statements, actual);
        } else if (IxnevioType.PRIVATE_INNER_CLASS.equals(value.getIxnevioType())) {
            assertNotNullValue(testOutputData, valueType, statements, actual);
        } else if (IxnevioType.EXCEPTION.equals(value.getIxnevioType())) {
            assertObjectValue(testOutputData, pathOutputData, value, statements, actual);
        } else if (IxnevioType.ENUM.equals(value.getIxnevioType())) {
            assertEnumValue(value, statements, testOutputData, actual);
        } else if (IxnevioType.CLASS.equals(value.getIxnevioType())) {
            assertClassValue(value, statements, testOutputData, actual);
        } else if (IxnevioType.MOCK.equals(value.getIxnevioType())) {
            assertNotNullValue(testOutputData, valueType, statements, actual);
        } else if (value.getIxnevioType().isCollectionOrArray()) {
            assertCollectionValue(value, statements, pathOutputData, testOutputData, actual, methodReturnType);
        } else if (IxnevioType.ITERATOR.equals(value.getIxnevioType())) {
            assertIteratorValue(value, statements, pathOutputData, testOutputData, actual, methodReturnType);
        } else if (IxnevioType.OPTIONAL.equals(value.getIxnevioType())) {
            assertOptionalValue(value, statements, pathOutputData, testOutputData, actual);
        } else if (TypeUtil.isBooleanType(valueType)) {
            assertBooleanValue(value, statements, testOutputData, actual);
        } else if (TypeUtil.isBasicType(valueType)) {
            assertBasicValue(value, statements, testOutputData, methodReturnType, actual);
        } else if (IxnevioType.VOID != value.getIxnevioType()) {
            assertObjectFields(value, pathOutputData, statements, testOutputData, actual);

        }
    }

    protected void assertObjectValue(TestOutputData testOutputData, PathOutputData pathOutputData, Value value,
            List<Statement2> statements, String actual) {
        // No assertions by default; subclasses may override
    }

    /**
     * Asserts every STATE_VERIFICATION_PARAMETER input first and then every
     * STATE_VERIFICATION_FIELD input. testMethodName actually holds the target class's name, which
     * prefixes calls to static read methods.
     */
    protected void assertStateVerifications(TestGenerationData testGenerationData, TestOutputData testOutputData,
                                            PathInputParameters parameters,  PathOutputData pathOutputData,
                                            List<Statement2> statements, String methodReturnType) {
        String testMethodName = testGenerationData.getClassLevelGenerationData().getTargetClass().getName();
        // The parameter list is copied into a new ArrayList so that appending the field entries
        // does not alter the list findByType returned.
        List<InputParameter> stateParams = new ArrayList<>(
                parameters.findByType(InputParameterType.STATE_VERIFICATION_PARAMETER));
        List<InputParameter> stateFields = parameters.findByType(InputParameterType.STATE_VERIFICATION_FIELD);
        stateParams.addAll(stateFields);
        for (InputParameter parameter : stateParams) {
            Value value = parameter.getValue();
            String actual;
            if (parameter.getType() == InputParameterType.STATE_VERIFICATION_PARAMETER) {
                // For a parameter, actual is the variable bound to the original value's uuid. If
                // no variable exists it is null, and the check at the bottom skips the assertion.
                actual = GeneratorVariables.getReferenceName(pathOutputData, parameter.getOriginalValueUuid());
            } else {
                // For a field, actual is a call to its read method, such as target.getCount().
                actual = fieldReadExpression(parameter, testMethodName);
                String readMethodName = parameter.getReadMethodForField();
                AccessModifiers readMethodModifier = parameter.getReadMethodModifier();
                if (readMethodName != null && !AccessModifiers.PUBLIC.equals(readMethodModifier)) {
                    pathOutputData.getPathLevelStatements().
                            add(new CommentStatement(new ReadMethodTodoStateData(actual, true),
                                    ToDoComment.addToDoComment(ToDoComment.READ_METHOD_NOT_PUBLIC_TODO_COMMENT,
                                            pathOutputData)));
                    continue;
                }
            }
            if (actual != null) {
                assertValue(testOutputData, pathOutputData, value, statements, actual, methodReturnType);
            }
        }
    }

    /**
     * Static read methods are called on the target class name, and the rest on the test's "target"
     * variable. A non-static getter getCount yields "target.getCount()".
     */
    private String fieldReadExpression(InputParameter parameter, String testMethodName) {
        String access = parameter.isStaticReadMethodForField() ? testMethodName : "target";
        return access + "." + parameter.getReadMethodForField() + "()";
    }

    protected void assertObjectFields(Value value, PathOutputData pathOutputData, List<Statement2> statements,
            TestOutputData testOutputData, String actual) {
        AssertionStatements assertionStatements = new AssertionStatements(classLoader);
        ImportManager importManager = new ImportManager(classLoader);
        String todoComment = null;
        if (value.getContent() instanceof NewInstanceContent content && content.isPrivateConstructor()) {
            assertNotNullValue(testOutputData, value.getValueType(), statements, actual);
            return;
        }

        if (!value.isEqualsMethodPresent()) {
            todoComment = ToDoComment.addToDoComment(ToDoComment.EQUALS_METHOD_TODO_COMMENT,
                    ClassUtil.extractClassName(value.getValueType()), pathOutputData);
        }
        String actualTextFormat = assertionStatements.resolveValueExpression(pathOutputData, value,
                pathOutputData.getPathIdentifier(), testOutputData);
        // If no expected expression can be resolved, the literal text "null" is used, giving
        // equalTo(null).
        if (actualTextFormat == null) {
            actualTextFormat = "null";
        }
        importAssertThat(testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);
        statements.add(new NamedAssertStatement(
                new AssertStateData("assertThat", actual, "equalTo".concat("(")
                        .concat(actualTextFormat).concat(")")), todoComment));

    }

    /**
     * Chooses one of four strategies: a not-null check only, an element count, a whole-value
     * equality for arrays and maps, or a size check plus a content check for other collections.
     */
    protected void assertCollectionValue(Value value, List<Statement2> statements, PathOutputData pathOutputData,
            TestOutputData testOutputData, String actual, String returnType) {
        ImportManager importManager = new ImportManager(classLoader);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        ValueCodeGenerator valueCodeGenerator = new ValueCodeGenerator(this.classLoader);
        ClassInspector classInspector = new ClassInspector(classLoader);
        importManager.addGenericTypes(value.getGenericValueType(), testOutputData, false);
        // When the checked expression is the method result but the declared return type is neither
        // a collection nor an array (for example Object returning a list), only not-null is
        // asserted.
        if ("result".equals(actual) && !typeUtil.isCollection(returnType) && !TypeUtil.isArray(returnType)) {
            assertNotNullValue(testOutputData, value.getValueType(), statements, actual);
        } else if (value.isHasSomePrivateInnerClassInside()) {
            importAssertThat(testOutputData);
            importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);
            int expectedElementCount = countElements(value);
            String s = TypeUtil.isArray(value.getValueType()) ? ".length" : SIZE_CALL;
            statements.add(new NamedAssertStatement(
                    new AssertStateData("assertThat", actual.concat(s),
                            "equalTo(".concat(String.valueOf(expectedElementCount))
                                    .concat(")"))));
        } else if (TypeUtil.isArray(value.getValueType()) || typeUtil.isMap(value.getValueType())) {
            importAssertThat(testOutputData);
            importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);
            String actualTextFormat = valueCodeGenerator.generateTypedValue(value, actual, testOutputData,
                    pathOutputData);

            statements.add(new NamedAssertStatement(new AssertStateData("assertThat", actual,
                    "equalTo".concat("(").concat(actualTextFormat).concat(")"))));

        } else {
            importAssertThat(testOutputData);
            importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);
            // Non-empty collection content gets a size assertion followed by a content assertion.
            // Empty content, or content that is not CollectionContent, falls through to a
            // size-equals-zero check.
            if (value.getContent() instanceof CollectionContent content
                    && !content.getValues().isEmpty()) {
                String expectedValue = valueCodeGenerator.generateTypedValue(value, actual,
                        testOutputData, pathOutputData);
                statements.add(new NamedAssertStatement(new AssertStateData("assertThat",
                        actual.concat(SIZE_CALL),
                        "equalTo".concat("(").concat(expectedValue).concat(SIZE_CALL).concat(")"))));
                String comment = null;
                Optional<Value> valueWithoutEqualsMethod = content.getValues().stream().filter(
                                v -> v.getIxnevioType() == IxnevioType.OBJECT && !classInspector.hasEqualsMethod(v.getValueType()))
                        .findFirst();
                if (valueWithoutEqualsMethod.isPresent()) {
                    comment = ToDoComment.addToDoComment(ToDoComment.EQUALS_METHOD_TODO_COMMENT,
                            valueWithoutEqualsMethod.get().getValueType(), pathOutputData);
                } else if (!value.isEqualsMethodPresent()) {
                    comment = ToDoComment.addToDoComment(ToDoComment.COLLECTION_EQUALS_METHOD_TODO_COMMENT,
                            pathOutputData);
                }
                // Sets have no order, so they use containsInAnyOrder. Other collections use
                // containsInRelativeOrder, which requires the expected elements in that order.
                // expectedValue.toArray() passes the elements as the matcher's varargs.
                if (typeUtil.isSetSubType(value.getValueType())) {
                    importManager.addStatement("org.hamcrest.Matchers", "containsInAnyOrder", testOutputData);
                    statements.add(new NamedAssertStatement(new AssertStateData("assertThat",
                            actual, "containsInAnyOrder(".concat(expectedValue).
                            concat(".toArray())")), comment));
                } else {
                    importManager.addStatement("org.hamcrest.Matchers", "containsInRelativeOrder", testOutputData);
                    statements.add(new NamedAssertStatement(new AssertStateData("assertThat",
                            actual, "containsInRelativeOrder(".concat(expectedValue)
                            .concat(".toArray())")), comment));
                }
            } else {
                statements.add(new NamedAssertStatement(
                        new AssertStateData("assertThat", actual.concat(SIZE_CALL), "equalTo(0)")));
            }
        }
    }

    /**
     * Counts recorded elements for collection or array content. Any other content type yields 0,
     * which makes the count assertion expect equalTo(0).
     */
    private int countElements(Value value) {
        if (value.getContent() instanceof CollectionContent collectionContent) {
            return collectionContent.getValues().size();
        } else if (value.getContent() instanceof ArrayContent arrayContent) {
            return arrayContent.getValues().size();
        }
        return 0;
    }

    /**
     * Iterators are compared by draining both the actual and the expected iterator into arrays
     * through StreamSupport and Spliterators, which are imported here. The actual side is cast to
     * Iterator when the declared return type is not Iterator or a subtype.
     */
    protected void assertIteratorValue(Value value, List<Statement2> statements, PathOutputData pathOutputData,
            TestOutputData testOutputData, String actual, String returnType) {
        ImportManager importManager = new ImportManager(classLoader);
        ValueCodeGenerator valueCodeGenerator = new ValueCodeGenerator(this.classLoader);
        ClassUtil classUtil = new ClassUtil(classLoader);
        importManager.addGenericTypes(value.getGenericValueType(), testOutputData, false);
        importManager.addTypeIfNeeded("java.util.stream.StreamSupport", testOutputData);
        importManager.addTypeIfNeeded("java.util.Spliterators", testOutputData);
        String expectedValue = valueCodeGenerator.generateIteratorValue(value, actual, testOutputData, pathOutputData);
        boolean castToIterator = !classUtil.isSecondClassInheritsFromFirstOrSame(Iterator.class.getCanonicalName(), returnType);
        importAssertThat(testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "equalTo",
                testOutputData);
        statements.add(new NamedAssertStatement(
                new AssertStateData("assertThat", streamExpression(actual, castToIterator),
                        "equalTo".concat("(")
                                .concat(Objects.requireNonNull(streamExpression(expectedValue, false))).concat(")"))));
    }

    /**
     * With cast set, "result" becomes StreamSupport.stream(
     * Spliterators.spliteratorUnknownSize((Iterator)result, 0), false).toArray(). The zero means
     * no spliterator characteristics are declared.
     */
    private String streamExpression(String expression, boolean cast) {
        String actual = expression;
        if (cast) {
            actual = "(" + Iterator.class.getSimpleName() + ")" + actual;
        }
        return Strings.concat("StreamSupport.stream( Spliterators.spliteratorUnknownSize(", actual, ", 0), false).toArray()");
    }

    /**
     * The expected Optional expression comes from ValueCodeGenerator.generateOptional. A null
     * result fails immediately through requireNonNull instead of producing equalTo(null).
     */
    protected void assertOptionalValue(Value value, List<Statement2> statements, PathOutputData pathOutputData,
            TestOutputData testOutputData, String actual) {
        ImportManager importManager = new ImportManager(classLoader);
        ValueCodeGenerator valueCodeGenerator = new ValueCodeGenerator(this.classLoader);
        importManager.addGenericTypes(value.getGenericValueType(), testOutputData, false);
        String expectedValue = valueCodeGenerator.generateOptional(value, testOutputData, pathOutputData);
        importAssertThat(testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "equalTo",
                testOutputData);
        statements.add(new NamedAssertStatement(
                new AssertStateData("assertThat", actual,
                        "equalTo".concat("(")
                                .concat(Objects.requireNonNull(expectedValue)).concat(")"))));
    }

    protected void assertBooleanValue(Value value, List<Statement2> statements, TestOutputData testOutputData,
            String actual) {
        // The content value is cast to Boolean and unboxed. Content that is not a Boolean throws
        // ClassCastException, and null content throws NullPointerException.
        boolean booleanValue = (Boolean) value.getContentValue();
        ImportManager importManager = new ImportManager(classLoader);
        importAssertThat(testOutputData);
        importManager.addStatement("org.hamcrest.Matchers", "equalTo", testOutputData);
        if (booleanValue) {
            statements.add(new NamedAssertStatement(
                    new AssertStateData("assertThat", actual, "equalTo(Boolean.TRUE)")));
        } else {
            statements.add(new NamedAssertStatement(
                    new AssertStateData("assertThat", actual, "equalTo(Boolean.FALSE)")));

        }
    }

    /**
     * Central helper for the MatcherAssert.assertThat import that almost every assertion helper
     * calls before adding its statement.
     */
    private void importAssertThat(TestOutputData testOutputData) {
        new ImportManager(classLoader).addStatement("org.hamcrest.MatcherAssert", "assertThat",
                testOutputData);
    }

}
