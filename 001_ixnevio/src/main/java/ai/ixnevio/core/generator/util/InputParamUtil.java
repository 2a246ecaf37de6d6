/*
 * Builds the Mockito-style setup for one generated test path from the input parameters recorded
 * for it. Entry points take a value or a list of parameters, find the local-variable and
 * field-access parameters linked to it by uuid, and, for mocked, internal or content-less
 * exception values, create mock variables, stubbing (when) statements and verify entries in the
 * shared PathOutputData. Return values are rendered as source text by getReturnObject, which may
 * itself create further mocks or objects. PathOutputData's processed-parameter set stops a
 * parameter from being handled twice as the code recurses through related uuids. Parameters whose
 * exercised method uses the type under test may be deferred until the target object exists.
 */
package ai.ixnevio.core.generator.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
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
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.handlers.beans.PathLevelDataForHandlers;
import ai.ixnevio.core.generator.statements.FieldAccessStatement;
import ai.ixnevio.core.generator.statements.TestMockStatement;
import ai.ixnevio.core.generator.statements.bean.FieldAccessStateData;
import ai.ixnevio.core.generator.statements.bean.MockStateData;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.statements.util.WhenStatementStateDataUtil;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependency;
import ai.ixnevio.core.generator.statements.verify.VerifiedDependencyType;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.generator.variables.MockedVariable;
import ai.ixnevio.core.generator.variables.VariableUtil;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadataExtractorCache;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.settings.UserSettings;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.tuple.ImmutablePair;

@UtilityClass
public class InputParamUtil {

	/**
	 * Reference name used as the stub and verify target when the exercised method is internal to
	 * the class under test, so no separate mock is created for it.
	 */
	public static final String CLASS_UNDER_TEST_NAME = "target";

	/**
	 * Method name that, on a receiver of the Value type itself, always gets an at-least-once
	 * verify instead of an exact count.
	 */
	public static final String IXNEVIO_VALUE_GET_CONTENT_VALUE_FUNCTION = "getContentValue";

	/**
	 * Returns the mock for the value's uuid, creating it if needed. An existing MockedVariable is
	 * reused only when its class type matches, so the same uuid seen with a different type gets a
	 * new mock. Creating one registers imports, picks a unique name with a "Mock" suffix, stores
	 * the variable in the path's variable list and appends a mock declaration statement to the
	 * path-level statements.
	 */
	public static MockedVariable mockAndGetVariable(String name, final Value value,
			final boolean ignoreNumberOfCalls, final PathOutputData pathOutputData, final TestOutputData outputData,
			final boolean isStatic) {

		final String uuid = value.getUuid();
		String type = value.getValueType();

		// A wildcard type cannot be declared, so it is mocked as Object.
		if ("?".equals(type)) {
			type = Object.class.getCanonicalName();
		}

		String genericValueType = value.getGenericValueType();

		final GeneratorVariable generatorVariable = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, uuid);
		if (generatorVariable instanceof MockedVariable mockedVariable
				&& Objects.equals(type, mockedVariable.getClassType())) {
			return mockedVariable;
		}

		// Generic info is kept only if the type can carry generics; otherwise it would be rendered
		// into a declaration like "Foo<Bar>" for a non-generic Foo.
		if (genericValueType != null && !ClassUtil.hasGeneric(type)) {
			genericValueType = null;
		}

		final String typeToString = ClassUtil.typeToString(type, genericValueType,
				new TestGeneratorClassNameExtractor(outputData));

		final List<String> generics = ImportUtil.getGenericsListAndAddImports(genericValueType, outputData, false);

		// The type may be a comma-separated list; the -1 limit keeps trailing empty entries, so
		// "A," yields "A" and "" and both are passed on for imports.
		final List<String> typeList = Stream.of(type.split(",", -1)).toList();

		String comment = null;

		for (final String typeName : typeList) {
			ImportUtil.addImportStatement(typeName, outputData);
			if (ClassUtil.isPrivateInnerClass(typeName)) {
				comment = ToDoComment.addToDoComment(ToDoComment.PRIVATE_INNER_CLASS_COMMENT, pathOutputData);
			}
		}

		for (final String generic : generics) {
			if (ClassUtil.isPrivateInnerClass(generic)) {
				comment = ToDoComment.addToDoComment(ToDoComment.PRIVATE_INNER_CLASS_COMMENT, pathOutputData);
			}
		}

		// Without an explicit name the simple class name is decapitalized, e.g. a type ending in
		// OrderService gives "orderService", before the unique-name helper adds its suffix.
		if (name == null) {
			name = StringUtils.decapitalize(ClassUtil.extractClassName(type));
		}
		final String mockVariableName = VariableUtil.generateNewVariableAndGetVariableName(pathOutputData, name, "Mock");

		final MockedVariable newMockedVariable = GeneratorVariableHandlerUtil.createMockedVariable(type,
				mockVariableName, uuid, ignoreNumberOfCalls, isStatic);

		// List.remove drops the first element equal to the new variable, so an earlier equal entry
		// is replaced rather than duplicated when the variable has a uuid.
		if (newMockedVariable.getUuid() != null) {
			GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData).remove(newMockedVariable);
		}

		GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData).add(newMockedVariable);

		final ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(type);
		// The class name is resolved without its generic part, through the import helper, so the
		// declaration can use the short or qualified name as imports allow.
		final String className = GeneratorClassUtil.extractClassNameForImport(typePair.getLeft(), outputData);

		pathOutputData.getPathLevelStatements()
				.add(new TestMockStatement(
						MockStateData.createNewMockStateData(typeToString, className, mockVariableName,
								value.getNameForMock(), outputData),
						comment));

		return newMockedVariable;
	}

	/**
	 * Handles every local-variable and field-access parameter tied to the value's uuid, then
	 * recurses into each element of a collection value so calls made on elements are also mocked.
	 */
	public static void processExternalCallDependencyForValue(final PathOutputData pathOutputData,
			final PathInputParameters inputs, final Value value, final TestOutputData outputData,
			final boolean processThisInMethodExercised) {

		final List<InputParameter> inputParameterListLocalVariable = inputs
				.findParameterByTypeAndUuid(InputParameterType.LOCAL_VARIABLE, value.getUuid());
		final List<InputParameter> inputParameterListFieldAccess = inputs
				.findParameterByTypeAndUuid(InputParameterType.FIELD_ACCESS, value.getUuid());

		// Local variables are processed as a batch so the deferral and deduplication rules of
		// processExternalCallDependency apply; field accesses are handled one by one.
		processExternalCallDependency(pathOutputData, inputs, inputParameterListLocalVariable, outputData,
				processThisInMethodExercised);
		inputParameterListFieldAccess.forEach(ip -> processFieldAccessOverInstance(pathOutputData, inputs, ip,
				outputData, processThisInMethodExercised));

		if (value.getIxnevioType() == IxnevioType.COLLECTION
				&& value.getContent() instanceof CollectionContent collectionContent) {

			collectionContent.getValues().forEach(v -> processExternalCallDependencyForValue(pathOutputData, inputs, v,
					outputData, processThisInMethodExercised));
		}
	}

	/**
	 * True only when the parameter records an exercised method and that method takes or returns
	 * the type under test.
	 */
	public static boolean doesMethodExercisedHasThisAsParameter(final InputParameter inputParameter) {
		return inputParameter.getMethodExercised() != null
				&& inputParameter.getMethodExercised().hasParameterOrReturnValueTypeThis();
	}

	/**
	 * Mocks the calls for a list of parameters. An empty list returns at once. When
	 * processThisInMethodExercised is false, calls whose method takes or returns the type under
	 * test are moved to the path's after-target list instead of being handled now, since they need
	 * the target object first.
	 */
	public static void processExternalCallDependency(final PathOutputData pathOutputData,
			final PathInputParameters inputs, final List<InputParameter> parameters, final TestOutputData outputData,
			final boolean processThisInMethodExercised) {
		if (parameters.isEmpty()) {
			return;
		}

		List<InputParameter> parameterList = parameters;
		if (!processThisInMethodExercised) {
			parameterList = parameters.stream()
					.filter(ip -> ip.getMethodExercised() == null
					|| !ip.getMethodExercised().hasParameterOrReturnValueTypeThis())
					.toList();

			pathOutputData.getInputParametersProcessAfterTargetObj()
					.addAll(parameters.stream().filter(ip -> ip.getMethodExercised() != null
							&& ip.getMethodExercised().hasParameterOrReturnValueTypeThis()).toList());
		}

		parameterList.forEach(inputParameter -> {

			// The processed set guards against handling the same parameter twice, including
			// through the recursion from processStatementsForRelatedInputParameters back into this
			// method.
			if (pathOutputData.getProcessedInputParameters().contains(inputParameter)) {
				return;
			}

			pathOutputData.getProcessedInputParameters().add(inputParameter);
			final Value value = inputParameter.getValue();
			final String valueType = (value != null) ? inputParameter.getValue().getValueType() : null;

			// A null value leaves isMock and isExceptionWithoutContent false, so only an INTERNAL
			// parameter with no value still gets its call mocked.
			final boolean isMock = value != null && IxnevioType.MOCK == value.getIxnevioType();
			final boolean isInternalMethod = inputParameter.getType() == InputParameterType.INTERNAL;

			// An exception value with no content cannot be constructed, so its call is mocked
			// instead.
			final boolean isExceptionWithoutContent = (value != null) && (value.getIxnevioType() == IxnevioType.EXCEPTION
					&& value.getContent() == null);
			if (isMock || isInternalMethod || isExceptionWithoutContent) {
				mockDependencyCall(pathOutputData, inputs, outputData, inputParameter, valueType,
						processThisInMethodExercised);
			}
		});
	}

	/**
	 * Produces the stub and the verify entry for one recorded method call. Nothing happens if no
	 * method was exercised or the call returned a REAL value. The receiver is an existing static
	 * variable of the same type, a new mock, or the class under test for internal calls;
	 * afterwards parameters linked to the call's values are processed too.
	 */
	private static void mockDependencyCall(final PathOutputData pathOutputData, final PathInputParameters inputs,
			final TestOutputData outputData, final InputParameter inputParameter, final String valueType,
			final boolean processThisInMethodExercised) {
		if (inputParameter.getMethodExercised() == null) {
			return;
		}

		final Value returnValue = inputParameter.getMethodExercised().getReturnValue();

		if (returnValue.getIxnevioType() == IxnevioType.REAL) {
			return;
		}

		String referenceName = null;
		boolean ignoreNumberOfCalls = false;
		final boolean isStatic = inputParameter.getType() == InputParameterType.STATIC;
		// For static calls an already registered static variable of the value's type is reused, so
		// all static calls on a type share one reference.
		if (isStatic) {
			final GeneratorVariable generatorVariable = GeneratorVariableHandlerUtil.getVariableByTypeAndStatic(
					pathOutputData, inputParameter.getValue().getValueType());
			if (generatorVariable != null) {
				referenceName = generatorVariable.getReferenceName();
			}
		}

		if (referenceName == null) {

			if (inputParameter.getType() != InputParameterType.INTERNAL) {
				final MockedVariable mockedVariable = mockAndGetVariable(inputParameter.getName(),
						inputParameter.getValue(), false, pathOutputData, outputData, isStatic);
				referenceName = mockedVariable.getReferenceName();
				ignoreNumberOfCalls = mockedVariable.isIgnoreNumberOfCalls();
			}

			else {
				// Internal calls are stubbed on the object under test rather than on a mock.
				referenceName = CLASS_UNDER_TEST_NAME;
			}
		}

		// The return value is rendered before the stub is built, and rendering may itself add mock
		// or object statements to the path.
		final String returnObject = getReturnObject(inputParameter, returnValue, pathOutputData, outputData);

		boolean isPrivateAccess = false;
		if (inputParameter.getValue() != null) {
			final MethodMetadata methodMetadata = MethodMetadataExtractorCache.getInstance()
					.getMethodMetadataAllowingInheritedParamTypes(inputParameter.getValue().getValueType(),
							inputParameter.getMethodExercised().getName(),
							inputParameter.getMethodExercised().getParametersTypes());
			isPrivateAccess = methodMetadata != null && Modifier.isPrivate(methodMetadata.getAccess());
		}

		final WhenStatementStateData whenStatementStateData = mockReturnExpected(inputParameter, referenceName,
				returnValue.getIxnevioType(), returnObject, pathOutputData, outputData, isPrivateAccess);

		// No verify is recorded for an empty stub, or for a getter of the class under test when
		// the project settings ask to skip verifying getters.
		if (isEmptyWhenStub(whenStatementStateData) || isSkipVerifyMethodBeingCalled(outputData, whenStatementStateData)) {
			// skip
		}

		else {
			addVerifyDependency(pathOutputData, inputParameter, valueType, referenceName, ignoreNumberOfCalls,
					whenStatementStateData.getParameters(), inputs, isPrivateAccess);
		}

		ImportUtil.addMethodParameterNecessaryImports(inputParameter, outputData);

		// Values passed to or returned from this call may have further recorded calls; those local
		// variables are processed next.
		processStatementsForRelatedInputParameters(pathOutputData, inputs, List.of(inputParameter), outputData,
				processThisInMethodExercised);
	}

	/**
	 * Reads the user settings of the project in the current execution context; the getter check
	 * runs only when the skip-getter setting is on.
	 */
	private static boolean isSkipVerifyMethodBeingCalled(final TestOutputData outputData,
			final WhenStatementStateData whenStatementStateData) {
		final ProjectConfiguration projectConfiguration = ProjectConfigurationProvider.getInstance()
				.get(ExecutionContextHolder.get().getProjectId());

		final UserSettings userSettings = projectConfiguration.getUserSettings();
		return userSettings.getSkipVerifyGetterMethod() && isGetterMethodBeingCalled(outputData, whenStatementStateData);
	}

	private static boolean isGetterMethodBeingCalled(final TestOutputData outputData,
			final WhenStatementStateData whenStatementStateData) {
		final ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(outputData.getClassBeingTest());
		// The getter check is made against the class under test, using the name of the method the
		// stub exercises.
		return classWrapper.isGetter(whenStatementStateData.getMethodExercised().getName(), true);
	}

	/**
	 * Entry point for field reads on an instance; deduplicated through the same processed set as
	 * method calls. Only MOCK and OBJECT values produce a field assignment.
	 */
	public static void processFieldAccessOverInstance(final PathOutputData pathOutputData,
			final PathInputParameters inputs, final InputParameter inputParameter, final TestOutputData outputData,
			final boolean processThisInMethodExercised) {

		if (pathOutputData.getProcessedInputParameters().contains(inputParameter)) {
			return;
		}

		pathOutputData.getProcessedInputParameters().add(inputParameter);
		final Value value = inputParameter.getValue();
		final boolean isMockOrObject = (value != null) && List.of(IxnevioType.MOCK, IxnevioType.OBJECT)
				.contains(value.getIxnevioType());

		if (isMockOrObject) {
			fieldAccessOverMockInstance(pathOutputData, inputs, outputData, inputParameter, processThisInMethodExercised);
		}
	}

	private static void fieldAccessOverMockInstance(final PathOutputData pathOutputData, final PathInputParameters inputs,
			final TestOutputData outputData, final InputParameter inputParameter,
			final boolean processThisInMethodExercised) {
		// A parameter without a field access, or whose read returns a REAL value, produces
		// nothing.
		final Value returnValue = (inputParameter.getFieldAccess() != null)
				? inputParameter.getFieldAccess().getReturnValue()
				: null;

		if (returnValue != null && returnValue.getIxnevioType() != IxnevioType.REAL) {
			final String returnValueObject = getReturnObject(inputParameter, returnValue, pathOutputData, outputData);

			final String referenceName;

			// An OBJECT owner is built as a real object, while a mock owner is mocked with call
			// counts ignored, since a field read is not verified as a call.
			if (inputParameter.getValue().getIxnevioType() == IxnevioType.OBJECT) {
				referenceName = getReturnObject(inputParameter.getValue(), inputParameter.getValue().getValueType(),
						inputParameter.getValue().getGenericValueType(), pathOutputData, outputData);
			}

			else {
				referenceName = mockAndGetVariable(
						StringUtils.decapitalize(ClassUtil.extractClassName(inputParameter.getValue().getValueType())),
						inputParameter.getValue(), true, pathOutputData, outputData, false).getReferenceName();
			}

			final FieldAccessStateData fieldAccessStateData = new FieldAccessStateData(referenceName,
					inputParameter.getName(), returnValueObject);

			final FieldAccessStatement fieldAccessStatement = new FieldAccessStatement(fieldAccessStateData, null);

			// Relies on the statement's equals, so an identical field assignment is added once;
			// related parameters are processed only when the statement is new.
			final boolean isEntryAlreadyExists = pathOutputData.getPathLevelStatements().stream()
					.anyMatch(existingStatement -> existingStatement.equals(fieldAccessStatement));

			if (!isEntryAlreadyExists) {
				pathOutputData.getPathLevelStatements().add(fieldAccessStatement);
				processStatementsForRelatedInputParameters(pathOutputData, inputs, List.of(inputParameter), outputData,
						processThisInMethodExercised);
			}
		}

		// else - skip
	}

	/**
	 * Matches the type string set by the stub builder for a stub that has nothing to return or
	 * throw.
	 */
	private static boolean isEmptyWhenStub(final WhenStatementStateData whenStatementStateData) {
		return "EmptyWhen".equals(whenStatementStateData.getWhenStatementType());
	}

	/**
	 * Adds the verify entry for one mocked call. Calls using any-matchers, ignoring call counts,
	 * static, feeding the tested method's result, or getContentValue on a Value get an
	 * AT_LEAST-once check; all others get a counted MULTIPLE_TIMES check starting at 1.
	 */
	private static void addVerifyDependency(final PathOutputData pathOutputData, final InputParameter inputParameter,
			final String valueType, final String referenceName, final boolean ignoreNumberOfCalls,
			final String methodParameters, final PathInputParameters inputs, final boolean isPrivateAccess) {

		final boolean isStatic = (inputParameter.getType() == InputParameterType.STATIC);

		final boolean isAny = WhenStatementStateDataUtil.hasParameterTypeAnyPresent(isStatic, inputParameter);
		final boolean isInvolvedInResult = checkIfInvolvedInResult(inputParameter, inputs);
		final boolean isValueSpecialMethods = checkIfValueSpecialMethods(inputParameter,
				inputParameter.getMethodExercised().getName());

		if (isAny || ignoreNumberOfCalls || isStatic || isInvolvedInResult || isValueSpecialMethods) {
			addVerifiedDependency(pathOutputData.getVerifiedDependencies(),
					new VerifiedDependency(valueType, referenceName, inputParameter.getMethodExercised().getName(),
							methodParameters, VerifiedDependencyType.AT_LEAST, 1, isPrivateAccess, isStatic, isAny));
		}

		else {
			// Static and any-matcher flags are passed as false here because the branch above
			// handles every case where either is true.
			addVerifiedDependency(pathOutputData.getVerifiedDependencies(),
					new VerifiedDependency(valueType, referenceName, inputParameter.getMethodExercised().getName(),
							methodParameters, VerifiedDependencyType.MULTIPLE_TIMES, 1, isPrivateAccess, false, false));
		}
	}

	/**
	 * Merges by equals: when an equal entry exists its count is increased instead of adding a
	 * duplicate, so two identical calls give one entry with a higher count.
	 */
	public static void addVerifiedDependency(final List<VerifiedDependency> dependencies,
			final VerifiedDependency verifiedDependency) {
		final VerifiedDependency existentVerifiedDependency = dependencies.stream()
				.filter(v -> v.equals(verifiedDependency)).findAny().orElse(null);

		if (existentVerifiedDependency != null) {
			existentVerifiedDependency.increaseNumberOfTimes();
		}

		else {
			dependencies.add(verifiedDependency);
		}
	}

	/**
	 * True when the parameter's value uuid appears anywhere among the result's values as returned
	 * by getAllValues; a missing uuid or missing result gives false.
	 */
	private static boolean checkIfInvolvedInResult(final InputParameter inputParameter,
			final PathInputParameters inputs) {

		if (inputParameter != null && inputParameter.getValue() != null) {
			final String ipUuid = inputParameter.getValue().getUuid();
			if (ipUuid == null) {
				return false;
			}

			final InputParameter resultInputParameter = inputs.findResultParameter();
			if (resultInputParameter == null) {
				return false;
			}

			final Value resultValue = resultInputParameter.getValue();

			return resultValue.getAllValues().stream().anyMatch(v -> ipUuid.equals(v.getUuid()));
		}

		return false;
	}

	/**
	 * Matches only the method named by IXNEVIO_VALUE_GET_CONTENT_VALUE_FUNCTION called on a value
	 * whose type is the Value class itself.
	 */
	private static boolean checkIfValueSpecialMethods(final InputParameter inputParameter, final String methodName) {

		if (inputParameter.getValue() == null) {
			return false;
		}

		if (!Value.class.getCanonicalName().equals(inputParameter.getValue().getValueType())) {
			return false;
		}

		return IXNEVIO_VALUE_GET_CONTENT_VALUE_FUNCTION.equals(methodName);
	}

	/**
	 * Renders the value a stub should return as source text, or null when nothing should be
	 * returned. The branch order matters: MOCK, ENUM, EXCEPTION, collections and arrays, OBJECT,
	 * CLASS and STRING_BUILDER are checked before the basic-type test, then OPTIONAL, PAIR and
	 * ITERATOR; any other type gives null.
	 */
	public static String getReturnObject(final InputParameter parameter, final Value returnValue,
			final PathOutputData pathOutputData, final TestOutputData outputData) {

		final IxnevioType returnType = returnValue.getIxnevioType();
		final String returnClassType = returnValue.getValueType();
		final String genericReturnClassType = returnValue.getGenericValueType();
		final boolean ignoredReturnType = List
				.of(IxnevioType.NULL, IxnevioType.VOID, IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA).contains(returnType);

		// Imports are registered before the null-type early return, based on the declared return
		// value.
		if (returnType == IxnevioType.ENUM || returnType == IxnevioType.OBJECT || returnType == IxnevioType.OPTIONAL
				|| returnType == IxnevioType.EXCEPTION || TypeUtil.isJavaMathType(returnClassType)) {
			ImportUtil.addImportStatement(returnClassType, outputData);
		}

		final Value paramValue;
		// For a field read the passed return value is used; for a method call the exercised
		// method's own return value is used by the branches that take paramValue.
		if (parameter.getFieldAccess() != null) {
			paramValue = returnValue;
		}

		else {
			paramValue = parameter.getMethodExercised().getReturnValue();
		}

		if (ignoredReturnType) {
			return null;
		}

		if (returnType == IxnevioType.MOCK) {
			return getReturnMock(paramValue, parameter, pathOutputData, outputData);
		}

		if (returnType == IxnevioType.ENUM) {
			return getReturnEnum(paramValue, outputData);
		}

		if (returnType == IxnevioType.EXCEPTION) {
			return getReturnException(returnValue, pathOutputData, outputData);
		}

		if (IxnevioType.isCollectionOrArray(returnType)) {
			return getReturnCollection(paramValue, pathOutputData, outputData);
		}

		if (returnType == IxnevioType.OBJECT) {
			return getReturnObject(paramValue, returnClassType, genericReturnClassType, pathOutputData, outputData);
		}

		if (returnType == IxnevioType.CLASS) {
			return getReturnClass(returnValue, outputData);
		}

		if (returnType == IxnevioType.STRING_BUILDER) {
			return getReturnStringBuilder(paramValue, pathOutputData, outputData);
		}

		// The basic-type test looks at paramValue's type, not returnType, so it applies to any
		// value whose class is a basic type that no earlier branch caught.
		if (TypeUtil.isBasicType(paramValue.getValueType())) {
			return paramValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData));
		}

		if (returnType == IxnevioType.OPTIONAL) {
			return getReturnOptional(returnValue, pathOutputData, outputData);
		}

		if (returnType == IxnevioType.PAIR) {
			return ObjectCreatorUtil.convertValuePair(returnValue, true, outputData, pathOutputData);
		}

		if (returnType == IxnevioType.ITERATOR) {
			return ObjectCreatorUtil.createIteratorObjectForValue(returnValue, null, outputData, pathOutputData);
		}

		return null;
	}

	private static String getReturnEnum(final Value paramValue, final TestOutputData outputData) {
		return paramValue.toTextFormat(new TestGeneratorClassNameExtractor(outputData));
	}

	/**
	 * Uses the content value's text as a class name, resolves it for imports, strips any generic
	 * part and appends ".class", so a generic class is referenced by its raw name.
	 */
	private static String getReturnClass(final Value returnValue, final TestOutputData outputData) {
		return ClassUtil.extractClassAndGeneric(
				GeneratorClassUtil.extractClassNameForImport(returnValue.getContentValue().toString(), outputData))
				.getLeft() + ".class";
	}

	/**
	 * Returns "Optional.of(...)" with the converted inner value only when the content is an
	 * OptionalContent whose value is not NULL; any other case gives "Optional.empty()".
	 */
	private static String getReturnOptional(final Value returnValue, final PathOutputData pathOutputData,
			final TestOutputData outputData) {
		if (returnValue.getContent() != null && returnValue.getContent() instanceof OptionalContent optionalContent
				&& optionalContent.getValue().getIxnevioType() != IxnevioType.NULL) {

			final String valueString = ObjectCreatorUtil.convertValue(optionalContent.getValue(), false, outputData,
					pathOutputData);

			return "Optional.of(" + valueString + ")";
		}

		return "Optional.empty()";
	}

	private static String getReturnStringBuilder(final Value paramValue, final PathOutputData pathOutputData,
			final TestOutputData outputData) {
		return ObjectCreatorUtil.createStringBuilderFromValue(paramValue, outputData, pathOutputData);
	}

	private static WhenStatementStateData mockReturnExpected(final InputParameter inputParameter,
			final String referenceName, final IxnevioType returnType, final String returnObjectName,
			final PathOutputData pathOutputData, final TestOutputData outputData, final boolean isPrivateAccess) {

		final boolean isStatic = (inputParameter.getType() == InputParameterType.STATIC);
		final boolean isGetClauseFromException = (inputParameter.getValue() != null
				&& inputParameter.getValue().getIxnevioType() == IxnevioType.EXCEPTION
						&& "getCause".equals(inputParameter.getMethodExercised().getName()));
		final boolean isException = (returnType == IxnevioType.EXCEPTION) && !isGetClauseFromException;

		String comment = StatementUtil.getCommentOrNullIfAnyPrivateInnerClass(
				inputParameter.getMethodExercised().getParameters(), pathOutputData);

		if (isPrivateAccess) {
			comment = ToDoComment.addToDoComment(ToDoComment.PRIVATE_METHOD_TODO_COMMENT,
					inputParameter.getMethodExercised().getName(), pathOutputData);
		}

		String returnClassType = null;
		// The declared return type is passed on only when both the return value and its type are
		// known; otherwise it stays null.
		if (inputParameter.getMethodExercised().getReturnValue() != null
				&& inputParameter.getMethodExercised().getReturnValue().getValueType() != null) {
			returnClassType = ClassUtil.typeToString(inputParameter.getMethodExercised().getReturnValue().getValueType(),
					null);
		}

		return WhenStatementStateDataUtil.getWhenStatementStateData(inputParameter, referenceName, returnType,
				returnObjectName, pathOutputData, outputData, isStatic, isException, comment, returnClassType);
	}

	/**
	 * A mock return gets a decapitalized class-name variable; call counts are ignored when the
	 * exercised method uses an any-type parameter.
	 */
	private static String getReturnMock(final Value paramValue, final InputParameter parameter,
			final PathOutputData pathOutputData, final TestOutputData outputData) {

		final String returnName = StringUtils.decapitalize(ClassUtil.extractClassName(paramValue.getValueType()));
		final boolean ignoreNumberOfCalls = parameter.getMethodExercised() != null
				&& parameter.getMethodExercised().hasParameterTypeAny();

		final MockedVariable mockedReturn = mockAndGetVariable(returnName, paramValue, ignoreNumberOfCalls,
				pathOutputData, outputData, false);

		return mockedReturn.getReferenceName();

	}

	private static String getReturnCollection(final Value paramValue, final PathOutputData pathOutputData,
			final TestOutputData outputData) {
		return ObjectCreatorUtil.createObjectList(paramValue, outputData, pathOutputData);
	}

	/**
	 * An exception created with a constructor is built as a real object; any other exception value
	 * becomes a mock whose calls are not counted.
	 */
	public static String getReturnException(final Value value, final PathOutputData pathOutputData,
			final TestOutputData testOutputData) {

		final String returnClassType = value.getValueType();

		if (value.getContent() instanceof NewInstanceContent) {
			return getReturnObject(value, returnClassType, value.getGenericValueType(), pathOutputData, testOutputData);
		}

		return mockAndGetVariable(StringUtils.decapitalize(ClassUtil.extractClassName(returnClassType)), value, true,
				pathOutputData, testOutputData, false).getReferenceName();
	}

	private static String getReturnObject(final Value returnValue, final String returnClassType,
			final String genericReturnClassType, final PathOutputData pathOutputData, final TestOutputData outputData) {
		return ObjectCreatorUtil.createObject(returnClassType, genericReturnClassType, returnValue, outputData,
				pathOutputData.getPathIdentifier(), pathOutputData);
	}

	/**
	 * Collects the uuid of a field read's return value and the non-null uuids of the exercised
	 * method's values, then processes the local-variable parameters matching each uuid, following
	 * the chain of dependent calls.
	 */
	private static void processStatementsForRelatedInputParameters(final PathOutputData pathOutputData,
			final PathInputParameters inputs, final List<InputParameter> parameters, final TestOutputData outputData,
			final boolean processThisInMethodExercised) {

		for (final InputParameter inputParameter : parameters) {
			final List<String> uuids = new ArrayList<>();

			if (inputParameter.getFieldAccess() != null) {
				uuids.add(inputParameter.getFieldAccess().getReturnValue().getUuid());
			}

			uuids.addAll(inputParameter.getMethodExercisedValues().stream().map(Value::getUuid)
					.filter(Objects::nonNull).toList());

			for (final String uuid : uuids) {
				processExternalCallDependency(pathOutputData, inputs,
						inputs.findParameterByTypeAndUuid(InputParameterType.LOCAL_VARIABLE, uuid), outputData,
						processThisInMethodExercised);
			}
		}
	}

	/**
	 * Packs path-level inputs for handlers. methodInputs is index-aligned with the method
	 * parameters: each entry is the first INPUT parameter with that name, or null when none was
	 * recorded.
	 */
	public static PathLevelDataForHandlers getDataForHandlersAtPathLevel(final TestOutputData outputData,
			final MethodLevelGenerationData data, final PathInputParameters pathInputParameters) {

		final PathLevelDataForHandlers pathLevelDataForHandlers = new PathLevelDataForHandlers();

		pathLevelDataForHandlers.setPathOutputData(outputData.getPathOutputData(pathInputParameters.getTestPathName()));
		pathLevelDataForHandlers.setResultException(pathInputParameters.findResultParameterException());
		pathLevelDataForHandlers.setMethodParameters(data.getMethodParameters());
		pathLevelDataForHandlers.setMethodHasOverloadedMethod(data.isMethodHasOverloadedMethod());

		pathLevelDataForHandlers.setMethodInputs(
				pathLevelDataForHandlers
				.getMethodParameters().stream().map(p -> pathInputParameters
						.findParameterByTypeAndName(InputParameterType.INPUT, p.getName()).stream().findFirst()
						.orElse(null))
				.toList());

		return pathLevelDataForHandlers;
	}

}
