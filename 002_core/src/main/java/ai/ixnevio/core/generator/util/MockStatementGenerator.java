/*
 * Turns the extracted input parameters of one test path into mock declarations, stubbing
 * statements, field-assignment calls and verification entries, all appended to the path's
 * PathOutputData. processValue, processParameters and processParameter find parameters linked by
 * value UUID and mark each one processed before working on it. They hand mocked, static or
 * internal calls to stubbing and field reads to field-access handling, and both of those then
 * follow the UUIDs of produced values to further local variables. createMockVariable is shared by
 * every branch that needs a mock, and it reuses an existing variable when UUID and type match.
 * When afterTargetObj is false, calls whose exercised method reports
 * hasParameterOrReturnValueTypeThis are parked in the path's after-target list for a later pass
 * with afterTargetObj true.
 */
package ai.ixnevio.core.generator.util;

import static ai.ixnevio.core.common.util.ClassUtil.extractClassAndGeneric;
import static ai.ixnevio.core.common.util.TypeUtil.isBasicType;
import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.FIELD_ACCESS;
import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.INPUT;
import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.INTERNAL;
import static ai.ixnevio.core.extractor.input.parameter.InputParameterType.LOCAL_VARIABLE;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.CLASS;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.COLLECTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.ENUM;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.EXCEPTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.MOCK;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.NULL;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OBJECT;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OPTIONAL;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.PAIR;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.PRIVATE_INNER_CLASS;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.STATIC;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.STRING_BUILDER;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.VOID;
import static ai.ixnevio.core.generator.statements.verify.VerifiedDependencyType.MULTIPLE_TIMES;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.parameter.InputParameterType;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.generator.beans.MethodLevelGenerationData;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestClassNameExtractor;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.CallStatement;
import ai.ixnevio.core.generator.statements.bean.FieldAccessStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.statements.MockVariableStatement;
import ai.ixnevio.core.generator.statements.util.StubbingStatementGenerator;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependency;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependencyType;
import ai.ixnevio.core.generator.variables.GeneratorVariables;
import ai.ixnevio.core.generator.variables.MockedVariable;
import ai.ixnevio.core.generator.variables.VariableNameGenerator;
import ai.ixnevio.core.parser.model.ParameterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Generates mock variable statements and related stubbing statements for test
 * generation. Handles the creation of mock variables for various types
 * including mocks, collections, exceptions, etc. Coordinates import management,
 * variable naming, and value code generation for mock setup.
 *
 */
public class MockStatementGenerator {

    /**
     * Receiver name used in stubbing and verification for INTERNAL parameters, whose exercised
     * method is called on the object under test rather than on a created mock.
     */
    public static final String TARGET_NAME = "target";
    /**
     * The only field, so an instance keeps no per-path state; every helper built in the methods
     * below is created per call from this loader, and all carried state lives in the passed
     * PathOutputData and TestOutputData.
     */
    private final ClassLoader classLoader;

    /**
     * Constructs a MockStatementGenerator with the given class loader
     *
     * @param classLoader ClassLoader for type resolution
     */
    public MockStatementGenerator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * Creates a mock variable for the given value and registers it with the test
     * output. Creates mock variable statements and generates variable names.
     *
     * @param name Proposed variable name
     * @param value Value object containing type and type information
     * @param isParameter Whether this variable represents a method parameter
     * @param pathOutputData Path-specific data to update with new statements
     * @param testOutputData Test-level data collecting all test artifacts
     * @return MockedVariable representing the created mock variable
     */
    public MockedVariable createMockVariable(String name, Value value, boolean isParameter, PathOutputData pathOutputData, TestOutputData testOutputData) {
        // Initialize helper components
        ClassUtil util = new ClassUtil(classLoader);
        ImportManager importManager = new ImportManager(classLoader);
        TypeNameResolver resolver = new TypeNameResolver(classLoader);
        VariableNameGenerator variableNameGenerator =
                new VariableNameGenerator(classLoader);

        // Extract value data
        String uuid = value.getUuid();
        String mockType = value.getValueType();
        // If value type is unresolved (?), use Object as fallback
        if ("?".equals(mockType)) {
            // A "?" type has no class to mock, so Object is used, and the reuse check below also
            // compares against "java.lang.Object".
            mockType = "java.lang.Object";
        }
        String generic = value.getGenericValueType();

        // Check if variable already exists for this UUID - reuse if type matches
        if (GeneratorVariables.findByUuid(pathOutputData, uuid) instanceof MockedVariable mv
            && Objects.equals(mockType, mv.getMockType())) {
            // If in order and not yet processed, add its statement now
            if (mv.isInOrder()
                && !mv.isProcessed()) {
                // Create statement for existing variable
                addExistingVariableStatement(value, pathOutputData, testOutputData, mockType, mv);
            }
            // Reuse needs both the UUID and the resolved type to match, so one value gets one mock
            // per path. Only an in-order variable that is not yet processed gets its declaration
            // added here, and that happens once because the helper marks it processed.
            return mv;
        }

        // Clean up generic parameter
        if (generic != null && !util.hasGeneric(mockType)) {
            // A generic is kept only when the base type takes one, so a raw type never gets a
            // stray type argument in typeName or in the generic imports below.
            generic = null;
        }
        // typeName is the declared type text including its generic; the raw class for the mock
        // creation is resolved separately later as lastType.
        String typeName = ClassUtil.typeToString(mockType, generic,
                new TestClassNameExtractor(classLoader, testOutputData));

        // Process imports
        List<String> genericNames =
                importManager.addGenericTypes(generic, testOutputData, false);
        // Splitting on commas with limit -1 keeps trailing empty pieces; a type without commas
        // yields a single piece, which still gets its import and private-inner-class check.
        List<String> mockTypesList = Stream.of(mockType.split(",",
                                -1))
                        .toList();
        // Add imports for all types and generics
        String toDo = null;
        for (String mockTypeName : mockTypesList) {
            importManager.addTypeIfNeeded(mockTypeName, testOutputData);
            if (util.isPrivateInnerClass(mockTypeName)) {
                toDo = ToDoComment.addToDoComment(ToDoComment.PRIVATE_INNER_CLASS_COMMENT, pathOutputData);
            }
        }
        for (String name1 : genericNames) {
            if (util.isPrivateInnerClass(name1)) {
                toDo = ToDoComment.addToDoComment(ToDoComment.PRIVATE_INNER_CLASS_COMMENT, pathOutputData);
            }
        }
        // Generate variable names
        if (name == null) {
            // Without a proposed name the decapitalized simple class name is the base, e.g. type
            // a.b.OrderService gives orderService before the suffix is applied.
            name = StringUtils.decapitalize(ClassUtil.extractClassName(mockType));
        }
        // The reference name is built from the base name and "Mock" against the variables already
        // present in the path; collision handling is left to VariableNameGenerator.
        String mockName = variableNameGenerator.generateNameWithSuffix(pathOutputData, name, "Mock");

        // Create var
        MockedVariable mockedVariable =
                GeneratorVariables.createMockedVariable(mockType, name, mockName, uuid, isParameter,
                        false);
        // Removing before adding makes the path's variable collection hold this new instance
        // rather than an older entry that compares equal to it.
        GeneratorVariables.getVariables(pathOutputData).remove(mockedVariable);
        GeneratorVariables.getVariables(pathOutputData).add(mockedVariable);
        // lastType is the raw class without generics, resolved against the test's imports, so the
        // mock creation names a plain class while typeName carries the full generic declaration.
        String lastType = resolver.resolveTypeName(extractClassAndGeneric(mockType).getLeft(),
                testOutputData);

        // Add statement
        pathOutputData.getPathLevelStatements().add(new MockVariableStatement(
                MockStateData.create(classLoader, typeName, lastType, mockName,
                        value.getNameForMock(), testOutputData), toDo));

        return mockedVariable;
    }

    private void addExistingVariableStatement(Value value, PathOutputData pathOutputData,
                                              TestOutputData testOutputData, String mockType, MockedVariable mv) {
        TypeNameResolver resolver = new TypeNameResolver(classLoader);

        String lastType = resolver.resolveTypeName(extractClassAndGeneric(mockType).getLeft(),
                testOutputData);
        pathOutputData.getPathLevelStatements().add(new MockVariableStatement(
                MockStateData.create(classLoader, "", lastType, mv.getReferenceName(),
                        value.getNameForMock(), testOutputData), null));
        mv.setProcessed(true);
    }

    /**
     * Processes a value by handling its associated input parameters.
     * Processes both local variables and field access parameters linked to the
     * value. If the value is a collection, recursively processes each content
     * value.
     *
     * @param pathOutputData Path-specific data to update
     * @param parameters All input parameters for the current path
     * @param value Value to process (may be a collection)
     * @param testOutputData Test-level data
     */
    public void processValue(PathOutputData pathOutputData, PathInputParameters parameters,
            Value value, TestOutputData testOutputData,
            boolean afterTargetObj) {
        // Parameters are tied to the value by UUID, so every local variable and field access that
        // holds this value is visited.
        List<InputParameter> localVariableList =
                parameters.findParameterByTypeAndUuid(LOCAL_VARIABLE, value.getUuid());
        List<InputParameter> fieldAccessList =
                parameters.findParameterByTypeAndUuid(FIELD_ACCESS, value.getUuid());

        // Local variables go through processParameters, which may defer calls involving the target
        // type; field accesses go one by one through processParameter, which has no such deferral.
        processParameters(pathOutputData, parameters, localVariableList, testOutputData, afterTargetObj);
        fieldAccessList.forEach(inputParameter -> processParameter(pathOutputData,
                parameters, inputParameter, testOutputData, afterTargetObj));
        // For a collection each element value is processed the same way, so mocks inside a
        // returned collection also get their linked parameters handled; without CollectionContent
        // the elements are not visited.
        if (value.getIxnevioType() == COLLECTION
                && value.getContent() instanceof CollectionContent) {
            ((CollectionContent)value.getContent()).getValues()
                    .forEach(value1 -> processValue(pathOutputData, parameters, value1,
                            testOutputData, afterTargetObj));
        }
    }

    /**
     * Same condition processParameters uses to split its list; false when the parameter has no
     * exercised method.
     */
    public static boolean hasThisTypeExercised(InputParameter inputParameter) {
        return inputParameter.getMethodExercised() != null && inputParameter.getMethodExercised().hasParameterOrReturnValueTypeThis();
    }

    /**
     * Processes a list of input parameters by creating mock variables and stubbing
     * statements. Handles mock, static and internal parameters. Skips already
     * processed parameters and updates the processed parameter list.
     *
     * @param pathOutputData Path-specific data to update
     * @param parameters All input parameters for the current path
     * @param parameterList List of parameters to process
     * @param testOutputData Test-level data
     */
    public void processParameters(PathOutputData pathOutputData, PathInputParameters parameters,
            List<InputParameter> parameterList, TestOutputData testOutputData, boolean afterTargetObj) {

        if (parameterList.isEmpty()) {
            return;
        }

        // preprocess parameters to be sure that no parameters with this object are processed with the object.
        List<InputParameter> parameterToProcess = parameterList;
        // Outside the after-target pass, parameters whose exercised method involves the target
        // type are added to the path's after-target list and left out of this pass; with
        // afterTargetObj true the whole list is processed here.
        if (!afterTargetObj) {
            parameterToProcess = parameterList.stream().filter(inputParameter -> inputParameter.getMethodExercised() == null || !inputParameter.getMethodExercised().hasParameterOrReturnValueTypeThis()).toList();
            List<InputParameter> afterTargetObjList = parameterList.stream().filter(inputParameter -> inputParameter.getMethodExercised() != null && inputParameter.getMethodExercised().hasParameterOrReturnValueTypeThis()).toList();
            pathOutputData.getInputParametersProcessAfterTargetObj().addAll(afterTargetObjList);
        }

        // Process each parameter in the list
        parameterToProcess.forEach(inputParameter -> {
            // The processed list doubles as a recursion guard: a parameter is added before any
            // work, so the linked-parameter walk that follows cannot reach it again.
            if (pathOutputData.getProcessedInputParameters().contains(inputParameter)) {
                return;
            }
            pathOutputData.getProcessedInputParameters().add(inputParameter);
            Value value = inputParameter.getValue();
            // A parameter without a value gets a null type string and is only marked processed.
            String typeString = value != null ? inputParameter.getValue().getValueType() : null;
            boolean isMockOrStatic = value != null && List.of(MOCK, STATIC)
                    .contains(value.getIxnevioType());
            boolean isInternal = inputParameter.getType() == InputParameterType.INTERNAL;

            // Only MOCK or STATIC values, or INTERNAL parameters, lead to stubbing; every other
            // parameter is recorded as processed without statements.
            if (isMockOrStatic || isInternal) {
                processExercisedParameter(pathOutputData, parameters, testOutputData,
                        inputParameter, typeString, afterTargetObj);
            }
        });
    }

    /**
     * Writes one exercised call in this order: mock receiver, formatted return value, stubbing
     * data, verification, parameter imports, then the local variables linked to the call's values.
     */
    private void processExercisedParameter(PathOutputData pathOutputData, PathInputParameters parameters,
            TestOutputData testOutputData, InputParameter inputParameter, String typeString,
            boolean afterTargetObj) {
        ImportManager importManager = new ImportManager(classLoader);

        if (inputParameter.getMethodExercised() == null) {
            return;
        }

        Value returnValue = inputParameter.getMethodExercised().getReturnValue();
        // A REAL return value comes from running code, so no stubbing, verification or linked
        // processing is done for it.
        if (returnValue.getIxnevioType() == IxnevioType.REAL) {
            return;
        }
        String mockName;
        boolean ignoreNumberOfInvocations = false;
        // Non-internal calls need a mock receiver named after the parameter; its
        // ignore-number-of-calls flag later forces an at-least verification.
        if (inputParameter.getType() != INTERNAL) {
            MockedVariable mockedVariable =
                    createMockVariable(inputParameter.getName(), inputParameter.getValue(),
                                        false, pathOutputData, testOutputData);
            mockName = mockedVariable.getReferenceName();
            ignoreNumberOfInvocations = mockedVariable.isIgnoreNumberOfCalls();
        } else {
            // INTERNAL calls are stubbed on the object under test, referenced by TARGET_NAME, and
            // never get a mock variable.
            mockName = TARGET_NAME;
        }

        // The return value becomes the code text for the stubbing, or null for NULL, VOID and
        // private inner class results.
        String parameters1 = formatParameterValue(inputParameter,
                returnValue, pathOutputData, testOutputData);
        WhenStatementStateData data = createInvocationStatement(inputParameter, mockName, returnValue.getIxnevioType(), parameters1,
                pathOutputData, testOutputData);
        // A stubbing typed "EmptyWhen" gets no verification entry; otherwise the entry uses the
        // argument text from the built stubbing data, not the formatted return value.
        if (!isEmptyWhen(data)) {
            addVerification(pathOutputData, inputParameter, typeString, mockName, ignoreNumberOfInvocations, data.getParameters());
        }
        importManager.addParameterClassTypes(inputParameter, testOutputData);
        // Local variables carrying this call's values are processed next, so chained calls on
        // returned objects get their own stubbing.
        processUuidLinkedParameters(pathOutputData, parameters, List.of(inputParameter), testOutputData, afterTargetObj);
    }

    /**
     * Field-access counterpart of processParameters for one parameter; both share the processed
     * list, so a parameter reached through either route is handled once.
     */
    public void processParameter(PathOutputData pathOutputData, PathInputParameters parameters,
            InputParameter inputParameter, TestOutputData testOutputData, boolean afterTargetObj) {
        if (pathOutputData.getProcessedInputParameters().contains(inputParameter)) {
            return;
        }
        pathOutputData.getProcessedInputParameters().add(inputParameter);
        Value value = inputParameter.getValue();
        // Only a MOCK or OBJECT owner can have a field set; any other parameter is only marked
        // processed.
        boolean isObject = value != null && List.of(MOCK, OBJECT).contains(value.getIxnevioType());

        if (isObject) {
            processFieldAccess(pathOutputData, parameters, testOutputData,
                    inputParameter, afterTargetObj);
        }
    }

    /**
     * Writes an assignment of the read field on its owner, then follows local variables linked to
     * the field's value.
     */
    private void processFieldAccess(PathOutputData pathOutputData, PathInputParameters parameters,
            TestOutputData testOutputData, InputParameter inputParameter,
            boolean afterTargetObj) {
        Value fieldReturnValue = inputParameter.getFieldAccess() != null
                        ? inputParameter.getFieldAccess().getReturnValue()
                        : null;
        // Without a field return value, or with a REAL one, there is nothing to set.
        if (fieldReturnValue == null
            || fieldReturnValue.getIxnevioType() == IxnevioType.REAL) {
            return;
        }

        String formatedParam = formatParameterValue(inputParameter,
                fieldReturnValue, pathOutputData, testOutputData);
        String paramReference;
        // An OBJECT owner is generated as a value or variable, while a MOCK owner gets a mock
        // variable flagged as a parameter.
        if (inputParameter.getValue().getIxnevioType() == IxnevioType.OBJECT) {
            paramReference = formatObject(inputParameter.getValue(), inputParameter.getValue().getValueType(),
                    inputParameter.getValue().getGenericValueType(), pathOutputData, testOutputData);
        } else {
            MockedVariable value = createMockVariable(
                    StringUtils.decapitalize(
                            ClassUtil.extractClassName(inputParameter.getValue().getValueType())),
                    inputParameter.getValue(), true, pathOutputData, testOutputData);
            paramReference = value.getReferenceName();
        }
        FieldAccessStateData accessStatementStateData =
                new FieldAccessStateData(paramReference, inputParameter.getName(), formatedParam);
        CallStatement callStatement = new CallStatement(accessStatementStateData, null);
        // An equal statement already in the path means this field was set before, so the method
        // returns without walking the linked parameters again.
        if (pathOutputData.getPathLevelStatements().stream()
                .anyMatch(s -> s.equals(callStatement))) {
            return;
        }
        pathOutputData.getPathLevelStatements().add(callStatement);
        processUuidLinkedParameters(pathOutputData, parameters, List.of(inputParameter), testOutputData, afterTargetObj);
    }

    /**
     * The stubbing builder marks a call with nothing to stub through the "EmptyWhen" type name.
     */
    private boolean isEmptyWhen(WhenStatementStateData whenStatementStateData) {
        return "EmptyWhen".equals(whenStatementStateData.getWhenStatementType());
    }

    private void addVerification(PathOutputData pathInputParameters, InputParameter inputParameter,
            String typeString, String varName,
            boolean ignoreNumberOfInvocations,
            String parametersStr) {
        boolean isStatic = inputParameter.getType() == InputParameterType.STATIC;
        StubbingStatementGenerator generator = new StubbingStatementGenerator(classLoader);
        boolean hasMatch = generator.hasArgumentNeedingMatcher(isStatic, inputParameter);
        // If an argument needs a matcher, the mock ignores call counts, or the call is static, the
        // entry is AT_LEAST 1 and carries the matcher flag; otherwise it is MULTIPLE_TIMES 1 with
        // the flag false.
        if (hasMatch || ignoreNumberOfInvocations || isStatic) {
            addVerifiedDependency(pathInputParameters.getVerifiedDependencies(),
                    new VerifiedDependency(typeString, varName,
                            inputParameter.getMethodExercised().getName(), parametersStr,
                            VerifiedDependencyType.AT_LEAST, 1,
                            inputParameter.getMethodExercised().getAccess(), hasMatch));

        } else {
            addVerifiedDependency(pathInputParameters.getVerifiedDependencies(),
                    new VerifiedDependency(typeString, varName,
                            inputParameter.getMethodExercised().getName(), parametersStr,
                            MULTIPLE_TIMES, 1,
                            inputParameter.getMethodExercised().getAccess(), false));
        }
    }

    /**
     * Equal dependencies are merged: an existing equal entry gets increment() and the new object
     * is dropped. E.g. two identical stubbed calls in one path leave one entry incremented once.
     */
    public void addVerifiedDependency(List<VerifiedDependency> verifiedDependencies,
            VerifiedDependency newDependency) {
        VerifiedDependency result = verifiedDependencies.stream()
                .filter(dependency -> dependency.equals(newDependency))
                .findAny()
                .orElse(null);
        if (result != null) {
            result.increment();
        } else {
            verifiedDependencies.add(newDependency);
        }
    }

    /**
     * Produces the Java text for a value used in stubbing or field setting. The first matching
     * branch in the chain below wins, and null means no value text: NULL, VOID, private inner
     * class, or a kind no branch handles.
     */
    public String formatParameterValue(InputParameter parameter, Value valueObj,
            PathOutputData pathOutputData, TestOutputData testOutputData) {
        ValueCodeGenerator valueCodeGenerator = new ValueCodeGenerator(classLoader);
        ImportManager importManager = new ImportManager(classLoader);
        IxnevioType valueType = valueObj.getIxnevioType();
        String mainType = valueObj.getValueType();
        String generic = valueObj.getGenericValueType();

        boolean shouldReturnEarly = List.of(NULL, VOID, PRIVATE_INNER_CLASS)
                .contains(valueType);

        // Add imports if needed
        if (valueType == ENUM
            || valueType == OBJECT
            || valueType == OPTIONAL
            || valueType == EXCEPTION
            || TypeUtil.isJavaMathType(mainType)) {
            // The main type is imported for these kinds before the early return and before any
            // branch runs.
            importManager.addTypeIfNeeded(mainType, testOutputData);
        }

        // Determine value to process
        Value objectToProcess = parameter.getFieldAccess() != null
                ? valueObj
                : parameter.getMethodExercised().getReturnValue();

        // Early return for null/void/private inner class
        if (shouldReturnEarly) {
            return null;
        }

        // Format based on type
        if (valueType == MOCK) {
            return formatMockValue(objectToProcess, parameter, pathOutputData, testOutputData);
        } else if (valueType == ENUM) {
            return formatEnumValue(objectToProcess, testOutputData);
        } else if (valueType == EXCEPTION) {
            return formatException(valueObj, pathOutputData, testOutputData);
        } else if (valueType.isCollectionOrArray()) {
            return formatCollection(objectToProcess, pathOutputData, testOutputData);
        } else if (valueType == OBJECT) {
            return formatObject(objectToProcess, mainType, generic, pathOutputData,
                    testOutputData);
        } else if (valueType == CLASS) {
            return formatClassLiteral(valueObj, testOutputData);
        } else if (valueType == STRING_BUILDER) {
            return formatStringBuilder(objectToProcess, pathOutputData, testOutputData);
        } else if (isBasicType(objectToProcess.getValueType())) {
            return objectToProcess.toTextFormat(new TestClassNameExtractor(classLoader, testOutputData));
        } else if (valueType == OPTIONAL) {
            return formatOptional(valueObj, pathOutputData, testOutputData);
        } else if (valueType == PAIR) {
            return valueCodeGenerator.generatePair(valueObj, true, testOutputData,
                    pathOutputData);
        }

        // Kinds not matched above yield null, the same as the early-return kinds.
        return null;
    }

    private String formatEnumValue(Value value, TestOutputData testOutputData) {
        return value.toTextFormat(
                new TestClassNameExtractor(classLoader, testOutputData));
    }

    /**
     * The class name comes from the value's content, not its value type; e.g. if the resolver
     * returns List for the content, the result is List.class.
     */
    private String formatClassLiteral(Value value, TestOutputData testOutputData) {
        TypeNameResolver importResolver = new TypeNameResolver(classLoader);
        String typeClassName =
                importResolver.resolveTypeName(value.getContentValue().toString(), testOutputData);
        return typeClassName + ".class";
    }

    /**
     * Formats an {@link OptionalContent} as a Java code string.
     * If the Optional contains a non-null value, returns "Optional.of(value)".
     * If the Optional is empty, returns "Optional.empty()".
     *
     * @param valueObj the Value to format (type OPTIONAL)
     * @return a String representing the Optional as Java code
     */
    private String formatOptional(Value valueObj, PathOutputData pathOutputData, TestOutputData testOutputData) {
        ValueCodeGenerator valueCodeGenerator = new ValueCodeGenerator(classLoader);
        // The pattern binds optionalContent only when the content is an OptionalContent, so the
        // NULL check on the inner value runs only in that case.
        if (valueObj.getContent() == null
                || !(valueObj.getContent() instanceof OptionalContent optionalContent)
                || optionalContent.getValue().getIxnevioType() == IxnevioType.NULL) {
            return "Optional.empty()";
        }
        return "Optional.of("
                + valueCodeGenerator.generateValueOrVariable(
                        optionalContent.getValue(), false, testOutputData,
                        pathOutputData) + ")";
    }

    private String formatStringBuilder(Value value, PathOutputData pathOutputData,
                                       TestOutputData testOutputData) {
        return new ValueCodeGenerator(classLoader).generateObjectVariable(
                value, testOutputData, pathOutputData);
    }

    private WhenStatementStateData createInvocationStatement(InputParameter inputParameter,
            String mockName, IxnevioType ixnevioType,
            String parameters, PathOutputData pathOutputData,
            TestOutputData testOutputData) {

        StatementCommentHelper processor = new StatementCommentHelper(classLoader);
        boolean isStatic = inputParameter.getType() == InputParameterType.STATIC;
        boolean isException = ixnevioType == EXCEPTION;
        String todoComment = processor.addPrivateInnerClassCommentForParams(
                inputParameter.getMethodExercised().getParameters());
        if (MethodUtil.isPrivateAccess(inputParameter.getMethodExercised().getAccess())) {
            todoComment = ToDoComment.addToDoComment(ToDoComment.PRIVATE_METHOD_TODO_COMMENT,
                    inputParameter.getMethodExercised().getName(), pathOutputData);
        }

        // staticName is the return type as text without a generic, or null when no return type is
        // known.
        String staticName = null;
        if (inputParameter.getMethodExercised() != null
                && inputParameter.getMethodExercised().getReturnValue() != null
                && inputParameter.getMethodExercised().getReturnValue().getValueType() != null) {
            staticName = ClassUtil.typeToString(
                    inputParameter.getMethodExercised().getReturnValue().getValueType(), null);
        }

        return new StubbingStatementGenerator(classLoader).buildStubbing(inputParameter, mockName,
                ixnevioType, parameters, pathOutputData, testOutputData, isStatic, isException,
                todoComment, staticName);
    }

    /**
     * The returned mock is named after its type; it is flagged as a parameter only when the
     * exercised method reports hasParameterTypeAny.
     */
    private String formatMockValue(Value value, InputParameter parameter,
            PathOutputData pathOutputData, TestOutputData testOutputData) {
        return createMockVariable(
                StringUtils.decapitalize(ClassUtil.extractClassName(value.getValueType())), value,
                parameter.getMethodExercised() != null
                        && parameter.getMethodExercised().hasParameterTypeAny(),
                pathOutputData, testOutputData).getReferenceName();
    }

    /**
     * Collections and arrays are rendered as a single expression by ValueCodeGenerator.
     */
    private String formatCollection(Value returnValue, PathOutputData pathOutputData,
            TestOutputData testOutputData) {
        return new ValueCodeGenerator(classLoader).generateExpression(returnValue, testOutputData,
                pathOutputData);
    }

    private String formatException(Value value, PathOutputData pathOutputData,
            TestOutputData testOutputData) {
        String mainType = value.getValueType();
        // Exceptions created as new instances are generated like objects, others are mocked
        if (value.getContent() instanceof NewInstanceContent) {
            return formatObject(value, mainType, value.getGenericValueType(),
                    pathOutputData, testOutputData);
        }
        // Exceptions not created as new instances become mock variables flagged as parameters, and
        // the thrown value is the mock's reference name.
        MockedVariable value1 = createMockVariable(StringUtils.decapitalize(
                        ClassUtil.extractClassName(mainType)), value, true,
                pathOutputData, testOutputData);
        return value1.getReferenceName();
    }

    /**
     * Passes the path identifier along with the type and generic, and the result may be an inline
     * value or a variable reference.
     */
    private String formatObject(Value value, String mainType, String generic,
                                PathOutputData pathOutputData, TestOutputData testOutputData) {
        return new ValueCodeGenerator(classLoader).generateValue(mainType, generic, value, testOutputData, pathOutputData.getPathIdentifier(), pathOutputData);
    }

    /**
     * Collects UUIDs produced by already processed parameters: the field access return value and
     * each non-null UUID from getMethodExercisedValues. Local variables with those UUIDs are then
     * processed, and the processed list stops cycles.
     */
    private void processUuidLinkedParameters(PathOutputData pathOutputData,
            PathInputParameters parameters,
            List<InputParameter> preProcessedParameters, TestOutputData testOutputData,
            boolean afterTargetObj) {
        for (InputParameter preProcParam : preProcessedParameters) {
            List<String> uuids = new ArrayList<>();
            if (preProcParam.getFieldAccess() != null) {
                uuids.add(preProcParam.getFieldAccess().getReturnValue().getUuid());
            }
            uuids.addAll(preProcParam.getMethodExercisedValues().stream()
                    .map(Value::getUuid)
                    .filter(Objects::nonNull)
                    .toList());
            for (String uuid1 : uuids) {
                List<InputParameter> localVariableList =
                        parameters.findParameterByTypeAndUuid(LOCAL_VARIABLE, uuid1);
                processParameters(pathOutputData, parameters, localVariableList, testOutputData, afterTargetObj);
            }
        }
    }


    public static PathLevelDataForHandlers createParameterBean(TestOutputData testOutputData,
                                                               MethodLevelGenerationData methodInfo,
                                                               PathInputParameters pathInputParameters) {
        PathLevelDataForHandlers pathParameterBean = new PathLevelDataForHandlers();
        // The path's output data is looked up by the path UUID from the input parameters; the
        // result exception comes from the same input parameters.
        pathParameterBean.setPathOutputData(testOutputData.findPathOutput(pathInputParameters.getUuid()));
        pathParameterBean.setResultException(pathInputParameters.findResultParameterException());

        // Retrieve method parameter information
        List<ParameterInfo> methodParams = methodInfo.getMethod().getInfo().getParameters();
        pathParameterBean.setMethodParameters(methodParams);

        // Map method parameters to their corresponding input parameters
        List<InputParameter> methodInputs = pathParameterBean.getMethodParameters().stream()
                .map(methodParam -> (InputParameter)pathInputParameters.findParameterByTypeAndName(INPUT, methodParam.getName()).stream()
                        .findFirst()
                        .orElse(null))
                .toList();
        // Each method parameter maps to the first INPUT parameter of the same name, or to null;
        // Stream.toList keeps nulls, so methodInputs stays aligned by index with methodParameters.
        // E.g. parameters (a, b) with only an input for b give [null, inputB].
        pathParameterBean.setMethodInputs(methodInputs);
        return pathParameterBean;
    }

}
