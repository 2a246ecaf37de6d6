/*
 * Turns the values recorded for each execution path into Hamcrest assertThat statements for
 * generated JUnit 4 tests. process walks every method and path, asserts the path's result value
 * (unless it is an exception or the method returns void), then asserts the final state of
 * state-verification parameters and fields. generateAssertForValue is the central dispatcher: it
 * picks one generator per value kind, and those generators add the matching static imports to the
 * shared TestOutputData while appending statements to the caller's list. Finished lists are merged
 * with verified-dependency statements and appended to the path's statements.
 */
package ai.ixnevio.core.generator.handlers;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.di.DependencyInjector;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathInputLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestGenerationData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.statements.TestAssertStatement;
import ai.ixnevio.core.generator.statements.TestStatement;
import ai.ixnevio.core.generator.statements.TodoStatement;
import ai.ixnevio.core.generator.statements.bean.AssertStateData;
import ai.ixnevio.core.generator.statements.bean.ReadMethodTodoStateData;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.ObjectCreatorUtil;
import ai.ixnevio.core.generator.util.StatementUtil;
import ai.ixnevio.core.generator.util.TestAssertUtil;
import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.parser.EqualsMethodDetector;
import ai.ixnevio.core.parser.ReadMethodForFieldChangeDetector;
import ai.ixnevio.core.parser.ReadMethodForFieldInfo;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.assertj.core.util.Strings;

/*
 * Specific assertion statement handler for TestGeneratorJunit4.
 *
 */
@Slf4j
public class SpecificAssertStatementJUnit4Handler extends ClassDataHandler {

    /**
     * Suffix appended to a collection expression so its element count can be asserted, e.g.
     * "result" becomes "result.size()".
     */
    public static final String STR_SIZE = ".size()";
    /**
     * Both detectors are resolved from the dependency injector once, when the handler is
     * constructed, and reused for every path.
     */
    EqualsMethodDetector equalsMethodDetector = DependencyInjector.getInstanceFromInjector(EqualsMethodDetector.class);
    ReadMethodForFieldChangeDetector readMethodForFieldChangeDetector = DependencyInjector.getInstanceFromInjector(
            ReadMethodForFieldChangeDetector.class);

    /* (non-Javadoc)
     * Overrides the base method with the implementation of specific Assert handling
     * @see ai.ixnevio.core.generator.handlers.ClassDataHandler#process(ai.ixnevio.core.generator.beans.TestGenerationData, ai.ixnevio.core.generator.beans.TestOutputData)
     */
    @Override
    public void process(TestGenerationData inputData, TestOutputData outputData) {
        // Outer loop over methods, inner loop over each recorded path of that method; every path
        // yields its own independent statement list.
        for (MethodLevelGenerationData methodLevelGenerationData : inputData.getClassLevelGenerationData()
                .getMethodLevelGenerationData()) {
            for (PathInputLevelGenerationData data : methodLevelGenerationData.getPathInputLevelGenerationData()) {
                // The declared return type steers several choices below: the void check,
                // BigDecimal normalisation, casts, and whether collections get full content
                // asserts.
                String methodReturnType = data.getMethodReturnType();
                PathInputParameters pathInputParameters = data.getInput();
                // A path without a result parameter gets no asserts at all, not even state
                // verification, because of the continue below.
                InputParameter resultParameter = pathInputParameters.findResultParameter();
                if (resultParameter == null) {
                    // This skips only the current path; the remaining paths are still processed.
                    continue;
                }
                PathOutputData pathOutputData = outputData.getPathOutputData(data);
                Value resultValue = resultParameter.getValue();
                // If the result value already has a variable in the generated test (looked up by
                // its UUID), the test can compare against that variable instead of rebuilding the
                // value.
                String referenceName = GeneratorVariableHandlerUtil.getVariableName(pathOutputData, resultValue.getUuid());
                List<TestStatement> statements = new ArrayList<>();
                // Exception results and void methods produce no result assert here; only state
                // verification below runs for them.
                if (IxnevioType.EXCEPTION != resultValue.getIxnevioType() && !TypeUtil.isVoid(methodReturnType)) {
                    // adding asserts for result value
                    if (referenceName != null) {
                        // Produces assertThat(result, equalTo(<existingVariable>)).
                        generateAssertResultReference(outputData, referenceName, statements);
                    } else {
                        // No existing variable, so the expected value is described from its
                        // recorded content; "result" is the expression being asserted.
                        generateAssertForValue(outputData, pathOutputData, resultValue, statements, "result", methodReturnType);

                    }
                }

                generateAssertForStateVerification(inputData, outputData, pathInputParameters, pathOutputData, statements, methodReturnType);

                // The collected asserts are combined with statements for verified dependencies;
                // that utility decides the final list and order.
                List<TestStatement> allAssertStatements = TestAssertUtil.verifiedDependencyStatements(pathOutputData, statements, outputData);
                StatementUtil.addAssertComment(allAssertStatements);

                // Appending after the path's other statements keeps the asserts at the end of the
                // generated test method.
                pathOutputData.getPathLevelStatements().addAll(allAssertStatements);
                // Imports for verified dependencies are added per path; the import collection on
                // outputData is shared across all paths of the class.
                outputData.getTestImportStatementSet()
                          .addAll(TestAssertUtil.getImportStatementsForVerifiedDependency(pathOutputData.getVerifiedDependencies()));
            }
        }
    }


    /**
     * Adds the assert that null statement.
     *
     * @param outputData          the test output data
     * @param resultParameterType the result parameter type
     * @param statements          the statement list
     * @param resultVariableName  the result variable name
     */
    protected void generateAssertResultNull(TestOutputData outputData, String resultParameterType, List<TestStatement> statements,
            String resultVariableName) {
        // assertThat is registered both through the helper and directly on the next line; both
        // register the same static import.
        addAssertThatImport(outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert", "assertThat", outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "is", outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "nullValue", outputData);
        // The value's declared type is imported as well, so the generated test can refer to it.
        ImportUtil.addImportStatement(resultParameterType, outputData);

        // Emits assertThat(<name>, is(nullValue())).
        statements.add(new TestAssertStatement(new AssertStateData("assertThat", resultVariableName, "is(nullValue())")));
    }

    /**
     * Adds the assert that not null statement.
     *
     * @param outputData         the test output data
     * @param statements         the statement list
     * @param resultVariableName the result variable name
     */
    protected void generateAssertResultNonNull(TestOutputData outputData, List<TestStatement> statements, String resultVariableName,
            String comment, Value resultValue, PathOutputData pathOutputData, String methodReturnType) {

        // Used both for values only known to be non-null and as the fallback when no precise
        // equality check can be built.
        addAssertThatImport(outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert", "assertThat", outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "is", outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "notNullValue", outputData);

        statements.add(
                new TestAssertStatement(new AssertStateData("assertThat", resultVariableName, "is(notNullValue())"), comment));
        // Field-level asserts are added only for the top-level result whose runtime type equals
        // the declared return type. Nested calls pass a name like "result.x" and an empty return
        // type, so this recursion goes at most one level deep.
        if ("result".equals(resultVariableName) && Objects.equals(methodReturnType, resultValue.getValueType())) {

            Map<String, Value> fieldsMap = getFieldsMap(resultValue);
            for (Map.Entry<String, Value> entry : fieldsMap.entrySet()) {
                // Each field value is dispatched again with the field expression as the asserted
                // expression, so a field can receive any kind of assert (null, primitive,
                // collection and so on).
                generateAssertForValue(outputData, pathOutputData, entry.getValue(), statements, entry.getKey(), "");
            }

        }
    }

    /**
     * Maps each recorded property of an object value to a "result."-prefixed field or getter
     * expression. Non-object content and objects without properties give an immutable empty map.
     */
    public Map<String, Value> getFieldsMap(Value resultValue) {
        if (resultValue.getContent() instanceof ObjectContent objectContent) {
            Map<String, Value> parameters = objectContent.getPropertiesMap();
            if (parameters.isEmpty())
                return Map.of();

            // The class wrapper for the object's target class decides whether a field is reachable
            // directly or only through a getter.
            ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(objectContent.getTarget());
            // The prefix is always "result." no matter what expression is being asserted. This is
            // consistent only because the caller, generateAssertResultNonNull, admits nothing but "result".
            String objectName = "result" + ".";
            // A HashMap, so the order of the generated field asserts follows hash order, not
            // declaration order.
            Map<String, Value> newParameters = new HashMap<>();
            parameters.forEach((fieldName, value) -> {
                String fieldOrGetterName = classWrapper.getFieldOrGetterName(fieldName);
                // Properties for which the wrapper gives no field or getter name are dropped, so
                // no assert is generated for them.
                if (StringUtils.isNotEmpty(fieldOrGetterName)) {
                    newParameters.put(objectName + fieldOrGetterName, value);
                }
            });
            return newParameters;

        }
        return Map.of();
    }

    /**
     * Generate assert reference value.
     *
     * @param statements    the statement list
     * @param outputData    the test output data
     * @param referenceName the reference value
     */
    protected void generateAssertResultReference(TestOutputData outputData, String referenceName, List<TestStatement> statements) {
        // The asserted expression is always the literal "result"; this helper is only called for
        // the method result in process.
        addAssertThatImport(outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);
        // For example, referenceName "expectedOrder" yields assertThat(result,
        // equalTo(expectedOrder)).
        TestAssertStatement assertThat = new TestAssertStatement(new AssertStateData("assertThat", "result", "equalTo(" + referenceName + ")"));
        statements.add(assertThat);
    }

    /**
     * Adds the assert result enum statement.
     *
     * @param resultValue        the result value
     * @param statements         the statement list
     * @param outputData         the test output data
     * @param resultVariableName the result variable name
     */
    protected void generateAssertResultEnum(Value resultValue, List<TestStatement> statements, TestOutputData outputData,
            String resultVariableName) {
        // The enum type is imported so its constant, rendered by toTextFormat, compiles in the
        // test.
        ImportUtil.addImportStatement(resultValue.getValueType(), outputData);
        addAssertThatImport(outputData);

        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);

        // The expected text comes from the value's own text rendering, with class names resolved
        // against the test's imports through the extractor.
        statements.add(new TestAssertStatement(
                new AssertStateData("assertThat", resultVariableName, "equalTo".concat("(") +
                        resultValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData)) + ')')));
    }

    /**
     * Adds the assert result class statement.
     *
     * @param resultValue        the result value
     * @param statements         the statement list
     * @param outputData         the test output data
     * @param resultVariableName the result variable name
     */
    protected void generateAssertResultClass(Value resultValue, List<TestStatement> statements, TestOutputData outputData,
            String resultVariableName) {

        // Unlike the enum variant, no import of the value type is added; the rendered class
        // literal has to resolve through the extractor.
        addAssertThatImport(outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);

        statements.add(new TestAssertStatement(
                new AssertStateData("assertThat", resultVariableName, "equalTo".concat("(") +
                        resultValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData)) + ')')));
    }

    /**
     * Adds the assert statement corresponding to primitive result.
     *
     * @param resultValue        the result value
     * @param statements         the statement list
     * @param outputData         the test output data
     * @param methodReturnType   the return type of the method under test
     * @param resultVariableName the result variable name
     */
    protected void generateAssertResultPrimitive(Value resultValue, List<TestStatement> statements, TestOutputData outputData,
            String methodReturnType, String resultVariableName) {

        TestAssertStatement testStatement;
        addAssertThatImport(outputData);
        String resultValueValueType = resultValue.getValueType();
        // Doubles need a tolerance-based matcher; every other basic type is compared exactly with
        // equalTo.
        if (!TypeUtil.isDouble(resultValueValueType)) {
            ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);
            String resultValueText = resultValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData));
            // Java math types such as BigDecimal are not in java.lang, so the test needs an
            // explicit import.
            if (TypeUtil.isJavaMathType(resultValueValueType)) {
                ImportUtil.addImportStatement(resultValueValueType, outputData);
            }
            // BigDecimal.equals compares scale too, so 2.50 and 2.5 would differ. When both the
            // value and the declared return are BigDecimal, both sides get stripTrailingZeros(),
            // making assertThat(result.stripTrailingZeros(),
            // equalTo(<expected>.stripTrailingZeros())) scale-insensitive.
            if (TypeUtil.isBigDecimal(resultValueValueType) && TypeUtil.isBigDecimal(methodReturnType)) {
                resultValueText = Strings.concat(resultValueText, ".stripTrailingZeros()");
                resultVariableName = Strings.concat(resultVariableName, ".stripTrailingZeros()");
            } else if (InstructionHandlerUtil.isValueClassTypeShortOrByteAndReturnIsInt(methodReturnType, resultValueValueType)) {
                resultVariableName = Strings.concat("(", resultValueValueType, ")", resultVariableName);
            }

            testStatement = new TestAssertStatement(
                    new AssertStateData("assertThat", resultVariableName, "equalTo".concat("(").concat(resultValueText).concat(")")));
        } else {

            // The raw content is checked for the text "Infinity", which gets an exact equalTo,
            // since a tolerance match is not used for it.
            Object dv = resultValue.getContentValue();
            if (Objects.equals(dv, "Infinity")) {
                ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);
                testStatement = new TestAssertStatement(new AssertStateData("assertThat", resultVariableName,
                        "equalTo".concat("(").
                                concat(resultValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData))).concat(")")));
            } else {

                // Finite doubles use closeTo with an absolute tolerance of 0.00001; an expected
                // 3.14 accepts any actual value from 3.13999 to 3.14001.
                ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "closeTo", outputData);

                // If the declared return type is not double, the expression is cast to Double so
                // its type fits the Double matcher that closeTo returns; for a double method no
                // cast is emitted.
                String castToDouble = !TypeUtil.isDouble(methodReturnType) ? ("(" + Double.class.getSimpleName() + ")") : "";

                testStatement = new TestAssertStatement(new AssertStateData("assertThat", castToDouble.concat(resultVariableName),
                        "closeTo(".concat(resultValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData)))
                                .concat(",0.00001)")));
            }
        }

        // Exactly one assert is added per call, whichever branch was taken.
        statements.add(testStatement);
    }

    /**
     * Generates assert statements for the specified {@code resultValue} and
     * adds it to the statement list.
     *
     * @param outputData         the test output data
     * @param pathOutputData     the path output data
     * @param resultValue        the result value to be asserted
     * @param statements         the list to which the assert statement needs to
     *                           be added
     * @param resultVariableName the expression the assert is made on
     * @param methodReturnType   the return type of the method under test
     */
    protected void generateAssertForValue(TestOutputData outputData, PathOutputData pathOutputData, Value resultValue,
            List<TestStatement> statements, String resultVariableName, String methodReturnType) {
        // The declared value type is used for the boolean and basic-type checks near the end of
        // the chain.
        String resultParameterType = resultValue.getValueType();
        // The order of the checks matters. IxnevioType cases are tested before the type-name
        // checks, and boolean is tested before the general basic-type branch so that it gets
        // Boolean.TRUE/FALSE. VOID values produce no assert at all.
        if (IxnevioType.NULL.equals(resultValue.getIxnevioType())) {
            // A recorded null value yields is(nullValue()).
            generateAssertResultNull(outputData, resultParameterType, statements, resultVariableName);
        } else if (IxnevioType.NOT_NULL.equals(resultValue.getIxnevioType())) {
            // NOT_NULL, PRIVATE_INNER_CLASS_OR_LAMBDA, PAIR, MOCK and ITERATOR values all end in a
            // not-null assert, plus field asserts when the top-level result qualifies.
            generateAssertResultNonNull(outputData, statements, resultVariableName, null, resultValue, pathOutputData, methodReturnType);
        } else if (IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA.equals(resultValue.getIxnevioType())) {
            generateAssertResultNonNull(outputData, statements, resultVariableName, null, resultValue, pathOutputData, methodReturnType);
        } else if (IxnevioType.EXCEPTION.equals(resultValue.getIxnevioType())) {
            // Dispatched to an overridable hook that generates nothing in this class.
            generateAssertExceptionThrown(outputData, pathOutputData, resultValue, statements, resultVariableName);
        } else if (IxnevioType.ENUM.equals(resultValue.getIxnevioType())) {
            generateAssertResultEnum(resultValue, statements, outputData, resultVariableName);
        } else if (IxnevioType.CLASS.equals(resultValue.getIxnevioType())) {
            generateAssertResultClass(resultValue, statements, outputData, resultVariableName);
        } else if (IxnevioType.PAIR.equals(resultValue.getIxnevioType())) {
            generateAssertResultNonNull(outputData, statements, resultVariableName, null, resultValue, pathOutputData, methodReturnType);
        } else if (IxnevioType.MOCK.equals(resultValue.getIxnevioType())) {
            generateAssertResultNonNull(outputData, statements, resultVariableName, null, resultValue, pathOutputData, methodReturnType);
        } else if (IxnevioType.isCollectionOrArray(resultValue.getIxnevioType())) {
            generateAssertResultCollection(resultValue, statements, pathOutputData, outputData, resultVariableName, methodReturnType);
        } else if (IxnevioType.ITERATOR.equals(resultValue.getIxnevioType())) {
            generateAssertResultNonNull(outputData, statements, resultVariableName, null, resultValue, pathOutputData, methodReturnType);
        } else if (IxnevioType.OPTIONAL.equals(resultValue.getIxnevioType())) {
            generateAssertResultOptional(resultValue, statements, pathOutputData, outputData, resultVariableName);
        } else if (TypeUtil.isBooleanType(resultParameterType)) {
            // Generate assertThat equalTo(Boolean.TRUE/FALSE) when resultParameterType
            // is a boolean
            generateAssertResultBoolean(resultValue, statements, outputData, resultVariableName);
        } // Generate assertThat equalTo for all non boolean primitives
        else if (TypeUtil.isBasicType(resultParameterType) || IxnevioType.BASIC == resultValue.getIxnevioType()) {
            // Reached for basic type names other than boolean, or for values tagged BASIC whatever
            // their declared name.
            generateAssertResultPrimitive(resultValue, statements, outputData, methodReturnType, resultVariableName);
        } else if (IxnevioType.VOID != resultValue.getIxnevioType()) {
            // Any remaining non-void value is treated as a plain object; VOID values fall through
            // the whole chain and add nothing.
            generateAssertResultObject(resultValue, pathOutputData, statements, outputData, resultVariableName, methodReturnType);
        }

    }


    /**
     * Hook for exception results; in this class it adds no statements and no imports.
     */
    protected void generateAssertExceptionThrown(TestOutputData outputData, PathOutputData pathOutputData, Value resultValue,
            List<TestStatement> statements, String resultVariableName) {
    }


    /**
     * Asserts the recorded final state of inputs changed by the method under test: parameters are
     * compared through the variables that held their original values, fields through read methods
     * on the target.
     */
    protected void generateAssertForStateVerification(TestGenerationData inputData, TestOutputData outputData,
            PathInputParameters pathInputParameters, PathOutputData pathOutputData, List<TestStatement> statements, String methodReturnType) {
        // The full class name is needed for the read-method lookup; the simple name is used as the
        // receiver of static read methods.
        String targetClassName = inputData.getClassLevelGenerationData().getFullClassName();
        String className = ClassUtil.extractClassName(targetClassName);

        // check if we are doing state verification of the input parameter
        List<InputParameter> stateVerificationInputParameters = new ArrayList<>(
                pathInputParameters.findByType(InputParameterType.STATE_VERIFICATION_PARAMETER));
        // Parameters are listed before fields, so parameter asserts come first in the generated
        // output.
        stateVerificationInputParameters.addAll(pathInputParameters.findByType(InputParameterType.STATE_VERIFICATION_FIELD));

        for (InputParameter inputParameter : stateVerificationInputParameters) {
            Value finalStateValue = inputParameter.getValue();
            String referenceNameOriginalValue = null;

            if (inputParameter.getType() == InputParameterType.STATE_VERIFICATION_PARAMETER) {
                // The final state is asserted against the test variable created for the
                // parameter's original value; if no such variable exists the name is null and the
                // parameter is skipped.
                referenceNameOriginalValue = GeneratorVariableHandlerUtil.getVariableName(pathOutputData, inputParameter.getOriginalValueUuid());
            } else {
                // Looks up a method that reads the changed field, by class name and field name;
                // without one the reference stays null and no assert is made.
                ReadMethodForFieldInfo readMethodForFieldInfo = readMethodForFieldChangeDetector.getReadMethodForFieldInfo(targetClassName,
                        inputParameter.getName());
                if (readMethodForFieldInfo != null) {
                    // A static read method is called on the class, an instance one on the variable
                    // named "target"; for an instance read method getCount this gives
                    // "target.getCount()".
                    String targetName = readMethodForFieldInfo.staticReadMethodForField() ? className : "target";
                    referenceNameOriginalValue = targetName + "." + readMethodForFieldInfo.readMethodForField() + "()";
                    if (!readMethodForFieldInfo.publicAccess()) {
                        pathOutputData.getPathLevelStatements()
                                .add(new TodoStatement(new ReadMethodTodoStateData(referenceNameOriginalValue, true),
                                        ToDoComment.addToDoComment(ToDoComment.READ_METHOD_NOT_PUBLIC_TODO_COMMENT, pathOutputData)));
                        continue;
                    }
                }
            }
            if (referenceNameOriginalValue != null) {
                // Any kind of value may be dispatched here; the method's return type is passed
                // along, so the collection and BigDecimal rules still look at it.
                generateAssertForValue(outputData, pathOutputData, finalStateValue, statements, referenceNameOriginalValue, methodReturnType);
            }
        }

    }

    protected void generateAssertResultObject(Value resultValue, PathOutputData pathOutputData, List<TestStatement> statements,
            TestOutputData outputData, String resultVariableName, String methodReturnType) {

        String comment = null;
        // If the recorded object came from a constructor the test cannot access, no expected
        // instance can be built, so only non-null is asserted.
        if (resultValue.getContent() instanceof NewInstanceContent newInstanceContent && ObjectCreatorUtil.notHasConstructorWithAccess(
                newInstanceContent, outputData.getClassBeingTest())) {
            generateAssertResultNonNull(outputData, statements, resultVariableName, null, resultValue, pathOutputData, methodReturnType);
            return;
        }
        // Exact comparison is used when the type declares equals, or for array types.
        if (equalsMethodDetector.isEqualsMethodPresent(resultValue) || TypeUtil.isArray(resultValue.getValueType())) {
            // Gets the name of an expression in the test that represents the expected object for
            // this path.
            String objectName = TestAssertUtil.getObjectNameForResultValue(pathOutputData, resultValue, pathOutputData.getPathIdentifier(), outputData);

            if (objectName == null) {
                // When no expected object can be named, the literal "null" is inserted, which
                // makes the assert equalTo(null).
                objectName = "null";
            }

            addAssertThatImport(outputData);
            ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);

            statements.add(new TestAssertStatement(
                    new AssertStateData("assertThat", resultVariableName, "equalTo".concat("(").concat(objectName).concat(")")),
                    comment));
        } else { //TODO: Check if we can use IS contentOnly and if we can also assert the fields for
            // objects without equals() method
            comment = ToDoComment.addToDoComment(ToDoComment.EQUALS_METHOD_TODO_COMMENT,
                    ClassUtil.extractClassName(resultValue.getValueType()), pathOutputData);
            generateAssertResultNonNull(outputData, statements, resultVariableName, comment, resultValue, pathOutputData, methodReturnType);
        }
    }



    /**
     * Adds the assert statement corresponding to result of Array, List, Set
     * and Map type results.
     *
     * @param resultValue        the result value
     * @param statements         the statement list
     * @param pathOutputData     the path output data
     * @param outputData         the test output data
     * @param resultVariableName the result variable name
     * @param methodReturnType   the return type of the method under test
     */
    protected void generateAssertResultCollection(Value resultValue, List<TestStatement> statements, PathOutputData pathOutputData,
            TestOutputData outputData, String resultVariableName, String methodReturnType) {
        String comment;
        // Imports the generic element types so expected collections built below compile.
        ImportUtil.getGenericsListAndAddImports(resultValue.getGenericValueType(), outputData, false);

        // If the method result is not declared as a concrete collection or an array,
        // only assert that it is not null.
        if ("result".equals(resultVariableName) && !((TypeUtil.isCollection(methodReturnType)
                && !TypeUtil.isIterableInterface(methodReturnType)) || TypeUtil.isArray(methodReturnType))) {
            generateAssertResultNonNull(outputData, statements, resultVariableName, null, resultValue, pathOutputData, methodReturnType);
        } else {
            // TODO : Create assert for the list elements.
            String result = null;
            // The first element of object type without an equals method, if any; such an element
            // blocks content comparison.
            Optional<Value> objectWithoutEqualsPresent = getObjectWithoutEqualsPresent(resultValue);
            int size = getSizeFromValue(resultValue);

            boolean isArrayValue = TypeUtil.isArray(resultValue.getValueType());
            // Content asserts need no private inner class inside, no element without equals, and a
            // non-zero size; otherwise the else branch at the end asserts only the size.
            if (!resultValue.isHasSomePrivateInnerClassInside() && !objectWithoutEqualsPresent.isPresent() && size != 0) {
                boolean isMapValue = TypeUtil.isMap(resultValue.getValueType());
                addAssertThatImport(outputData);
                ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);

                // Arrays and maps are compared whole: an expected value is built in the test and
                // the result compared with equalTo.
                if (isArrayValue || isMapValue) {
                    result = ObjectCreatorUtil.createObjectListForValue(resultValue, resultVariableName, outputData, pathOutputData);

                    statements.add(new TestAssertStatement(
                            new AssertStateData("assertThat", resultVariableName,
                                    "equalTo".concat("(").concat(Objects.requireNonNull(result)).concat(")"))));
                } else if (resultValue.getContent() instanceof CollectionContent cc && !cc.getValues().isEmpty()) {
                    statements.add(new TestAssertStatement(new AssertStateData("assertThat",
                            resultVariableName.concat(STR_SIZE),
                            "equalTo".concat("(").concat(String.valueOf(cc.getValues().size()))
                                    .concat(")"))));
                    comment = null;
                    if (!equalsMethodDetector.isEqualsMethodPresent(resultValue)) {
                        comment = ToDoComment.addToDoComment(ToDoComment.COLLECTION_EQUALS_METHOD_TODO_COMMENT, pathOutputData);
                    }
                    // For basic element types, an expected list is built and its elements matched:
                    // any order for set subtypes, relative order otherwise.
                    if (TypeUtil.isBasicType(resultValue.getGenericValueType())) {
                        result = ObjectCreatorUtil.createObjectListForValue(resultValue, resultVariableName, outputData, pathOutputData);
                        if (TypeUtil.isSetSubType(resultValue.getValueType())) {
                            ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "containsInAnyOrder", outputData);
                            statements.add(new TestAssertStatement(
                                    new AssertStateData("assertThat", resultVariableName,
                                            "containsInAnyOrder(".concat(Objects.requireNonNull(result)).concat(".toArray())")), comment));
                        } else {
                            ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "containsInRelativeOrder", outputData);
                            statements.add(new TestAssertStatement(new AssertStateData("assertThat", resultVariableName,
                                    "containsInRelativeOrder(".concat(Objects.requireNonNull(result)).concat(".toArray())")), comment));
                        }
                    } else if (StringUtils.isNotBlank(resultValue.getGenericValueType())) {
                        ImmutablePair<String, String> genericPair = ClassUtil.extractClassAndGeneric(resultValue.getGenericValueType());

                        String simpleName = ClassUtil.extractClassName(genericPair.getLeft());
                        if (StringUtils.isNotBlank(simpleName)
                                && cc.getValues().get(0).getIxnevioType() != IxnevioType.NULL) {
                            ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "is", outputData);
                            ImportUtil.addStaticImportStatement("org.hamcrest.core.IsInstanceOf", "instanceOf", outputData);
                            // Lists use get(0); other collections fall back to iterator().next()
                            // to reach their first element.
                            String getter = TypeUtil.isListSubType(resultValue.getValueType()) ? ".get(0)" : ".iterator().next()";
                            statements.add(new TestAssertStatement(
                                    new AssertStateData("assertThat", resultVariableName.concat(getter),
                                            "is(instanceOf(" + simpleName + ".class))")));
                        }
                    }
                } else {
                    // Reached when the value is neither an array nor a map and its content is not
                    // a non-empty CollectionContent; it asserts size() equalTo(0).
                    statements.add(new TestAssertStatement(new AssertStateData("assertThat", resultVariableName.concat(STR_SIZE),
                            "equalTo(0)")));
                }
            } else {
                comment = null;
                if (objectWithoutEqualsPresent.isPresent()) {
                    comment = ToDoComment.addToDoComment(ToDoComment.EQUALS_METHOD_TODO_COMMENT, objectWithoutEqualsPresent.get().getValueType(),
                            pathOutputData);
                }
                addAssertThatImport(outputData);
                ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);
                // Arrays expose length, collections size(); an array of three values holding a
                // private inner class becomes assertThat(result.length, equalTo(3)).
                String sizeOrLength = isArrayValue ? ".length" : STR_SIZE;
                statements.add(new TestAssertStatement(
                        new AssertStateData("assertThat", resultVariableName.concat(sizeOrLength),
                                "equalTo(".concat(String.valueOf(size)).concat(")")), comment));
            }
        }
    }

    /**
     * Only CollectionContent is inspected, so array content never reports an element without
     * equals; null and basic elements are ignored because only OBJECT elements are tested.
     */
    private Optional<Value> getObjectWithoutEqualsPresent(Value resultValue) {
        Optional<Value> objectWithoutEqualsPresent = Optional.empty();
        if (resultValue.getContent() instanceof CollectionContent cc && !cc.getValues().isEmpty()) {
            objectWithoutEqualsPresent = cc.getValues().stream().filter(
                    element -> (element.getIxnevioType() == IxnevioType.OBJECT && !equalsMethodDetector.isEqualsMethodPresent(
                            element.getValueType()))).findFirst();
        }
        return objectWithoutEqualsPresent;
    }

    /**
     * Element count for collection or array content; any other content, maps included unless
     * stored as collection content, counts as 0.
     */
    private int getSizeFromValue(Value resultValue) {
        if (resultValue.getContent() instanceof CollectionContent collectionContent) {
            return collectionContent.getValues().size();
        } else if (resultValue.getContent() instanceof ArrayContent arrayContent) {
            return arrayContent.getValues().size();
        }
        return 0;
    }

    /**
     * Adds the assert statement corresponding to Optional type results.
     *
     * @param resultValue        the result value
     * @param statements         the statement list
     * @param pathOutputData     the path output data
     * @param outputData         the test output data
     * @param resultVariableName the result variable name
     */
    protected void generateAssertResultOptional(Value resultValue, List<TestStatement> statements, PathOutputData pathOutputData,
            TestOutputData outputData, String resultVariableName) {
        // Element types of the optional are imported first so the expected Optional expression
        // compiles.
        ImportUtil.getGenericsListAndAddImports(resultValue.getGenericValueType(), outputData, false);

        // Builds the expected Optional as test source text; a null result would fail immediately
        // in the requireNonNull below.
        String result = ObjectCreatorUtil.createOptionalFromValue(resultValue, outputData, pathOutputData);
        addAssertThatImport(outputData);
        ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);

        statements.add(new TestAssertStatement(new AssertStateData("assertThat", resultVariableName,
                "equalTo".concat("(").concat(Objects.requireNonNull(result)).concat(")"))));
    }


    /**
     * Adds an assertThat equalTo(Boolean.TRUE) or equalTo(Boolean.FALSE) statement
     * based on the result value.
     *
     * @param resultValue        the result value
     * @param statements         the statement list
     * @param outputData         the test output data
     * @param resultVariableName the result variable name
     */
    protected void generateAssertResultBoolean(Value resultValue, List<TestStatement> statements, TestOutputData outputData,
            String resultVariableName) {
        // The recorded content itself must be a Boolean; the declared type name alone is not
        // enough.
        if (resultValue.getContentValue() instanceof Boolean resultValueBollean) {
            addAssertThatImport(outputData);
            ImportUtil.addStaticImportStatement("org.hamcrest.Matchers", "equalTo", outputData);

            // Boolean.TRUE/FALSE are written instead of primitive literals, so equalTo receives an
            // object that matches the boxed actual value.
            if (Boolean.TRUE.equals(resultValueBollean)) {
                statements.add(new TestAssertStatement(new AssertStateData("assertThat", resultVariableName, "equalTo(Boolean.TRUE)")));
            } else {
                statements.add(new TestAssertStatement(new AssertStateData("assertThat", resultVariableName, "equalTo(Boolean.FALSE)")));
            }
        } else {
            // A non-Boolean content produces no assert; the mismatch is only logged with the
            // simple name of the class under test.
            log.error("generateAssertResultBoolean did not receive a boolean value for class {}",
                    ClassUtil.extractClassName(outputData.getClassBeingTest()));
        }

    }

    /**
     * Shared by the generators so every assert has its assertThat static import registered on the
     * output data.
     */
    private void addAssertThatImport(TestOutputData outputData) {
        ImportUtil.addStaticImportStatement("org.hamcrest.MatcherAssert", "assertThat", outputData);
    }

}
