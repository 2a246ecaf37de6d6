/*
 * Builds the state data for one Mockito stub of an exercised method call, and renders the argument
 * matchers or values for that call's parameters. The public builder chooses a state type from
 * three inputs: whether the return type is void, whether the call is static, and whether it
 * throws. It registers the Mockito imports that choice needs, wraps the data in a
 * WhenTestStatement appended to the path's statements, and returns the statement's data. If the
 * statement has no data, it returns an empty-when fallback instead. The parameter helpers decide
 * whether any argument needs an any-style matcher and then turn each parameter into matcher text
 * or a concrete value expression. Most methods add imports to the shared TestOutputData as a side
 * effect, so calling them changes the generated test's import list.
 */
package ai.ixnevio.core.generator.statements.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.MethodParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestGeneratorClassNameExtractor;
import ai.ixnevio.core.generator.statements.WhenTestStatement;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.util.GeneratorClassUtil;
import ai.ixnevio.core.generator.util.ImportUtil;
import ai.ixnevio.core.generator.util.InputParamUtil;
import ai.ixnevio.core.generator.util.ObjectCreatorUtil;
import ai.ixnevio.core.generator.util.ToDoComment;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariableHandlerUtil;
import ai.ixnevio.core.generator.variables.MockedVariable;
import ai.ixnevio.core.smt.z3.expression.PackagesToNotMock;

import java.util.Arrays;
import java.util.List;

import lombok.experimental.UtilityClass;

@UtilityClass
public class WhenStatementStateDataUtil {

    /**
     * Generic matcher name, returned by getAnyMethodName when no typed variant matches;
     * convertAnyParameter also compares against it to decide whether a collection needs a cast.
     */
    private static final String STR_ANY_METHOD = "any";
    private static final String STR_EQ_METHOD = "eq";
    /**
     * Every matcher name, including eq, is added as a static import from this class.
     */
    private static final String MOCKITO_ARGUMENT_MATCHERS_IMPORT = "org.mockito.ArgumentMatchers";
    /**
     * Method responsible for building an when statement data object
     *
     * @param inputParameter        the current inputParameter object for for which the when statement data is being built
     * @param referenceName         name of the variable on which the method is being called
     * @param returnType            type of return ixnevio value of the method being called
     * @param returnObjectName      name of the object returned or thrown by the stubbed call
     * @param pathOutputData        current path object for which the when statement data is being built
     * @param outputData            current output data object in which the when statement data is added
     * @param isStatic              boolean value to check if  method is a static call or not
     * @param isException           boolean value to check if the method throws an exception
     * @param comment               comment attached to the when statement
     * @param returnClassType       class type of the returned or thrown object
     * @return WhenStatementStateData the state data for current when statement created
     */
    public static WhenStatementStateData getWhenStatementStateData(
            InputParameter inputParameter,
            String referenceName,
            IxnevioType returnType,
            String returnObjectName,
            PathOutputData pathOutputData,
            TestOutputData outputData,
            boolean isStatic,
            boolean isException,
            String comment,
            String returnClassType) {

     // The state data is built before the comment check, so a replaced comment never affects which
     // state type is chosen.
     WhenStatementStateData whenStatementStateData = getWhenStatementStateDataForInputParam(inputParameter,referenceName,returnType,returnObjectName,
                 pathOutputData,outputData,isStatic,isException,returnClassType);

     // When the recorded return is NULL but still has suggested content, and its value type
     // belongs to a package that must not be mocked, the caller's comment is discarded. In its
     // place goes a real-return to-do comment registered on the path.
     if(inputParameter.getMethodExercised().getReturnValue().getIxnevioType() == IxnevioType.NULL && inputParameter.getMethodExercised().getReturnValue().getSuggestedContent() != null
     && PackagesToNotMock.isClassTypeToNotMock(inputParameter.getMethodExercised().getReturnValue().getValueType()) ){
         comment = ToDoComment.addToDoComment(ToDoComment.REAL_RETURN_TODO_COMMENT, pathOutputData);
     }

     //TODO: check why do we need to add when statement here. can we add it end of this method.
     WhenTestStatement whenTestStatement = new WhenTestStatement(whenStatementStateData, comment);
     // Every call appends exactly one statement to the path-level statements, before the returned
     // data is resolved.
     pathOutputData.getPathLevelStatements().add(whenTestStatement);

        // Returns the statement's own state data when it has some; otherwise returns a freshly
        // built empty-when state.
        return getWhenStatementStateData(inputParameter, referenceName, pathOutputData, outputData, whenTestStatement);
    }

    private static WhenStatementStateData getWhenStatementStateDataForInputParam(InputParameter inputParameter, String referenceName, IxnevioType returnType, String returnObjectName, PathOutputData pathOutputData, TestOutputData outputData, boolean isStatic, boolean isException, String returnClassType) {
        // VOID is checked first, so isException and returnObjectName are ignored for void calls;
        // for example, VOID with isException true still yields a do-nothing state.
        if (returnType == IxnevioType.VOID) {
            return getWhenStatementStateDataForVoidIxnevioType(inputParameter, referenceName, pathOutputData, outputData, isStatic, returnClassType);
        }
        if(isStatic) {
            return getWhenStatementStateDataForStaticNonVoidIxnevioType(inputParameter, referenceName, returnObjectName, pathOutputData, outputData, isException, returnClassType);
        }
        return getWhenStatementStateDataForNonStaticNonVoidIxnevioType(inputParameter, referenceName, returnObjectName, pathOutputData, outputData, isException, returnClassType);
    }

    /**
     * Static non-void calls map to WHEN_THEN_THROW_STATIC or WHEN_THEN_RETURN_STATIC; unlike the
     * instance variants, neither adds a Mockito import here.
     */
    private static WhenStatementStateData getWhenStatementStateDataForStaticNonVoidIxnevioType(InputParameter inputParameter, String referenceName, String returnObjectName, PathOutputData pathOutputData, TestOutputData outputData, boolean isException, String returnClassType) {
        WhenStatementStateData whenStatementStateData;
        if (isException) {
            whenStatementStateData =  whenThenThrowStaticStatement(pathOutputData, inputParameter, referenceName, returnObjectName, getPathIdentifier(pathOutputData), outputData, returnClassType);
        }else {
            whenStatementStateData = whenThenReturnStaticStatement(pathOutputData, inputParameter, referenceName, returnObjectName, getPathIdentifier(pathOutputData), outputData, returnClassType);
        }
        return whenStatementStateData;
    }

    /**
     * Instance non-void calls go to the throw builder, which chooses between doAnswer and doThrow,
     * or to the doReturn builder.
     */
    private static WhenStatementStateData getWhenStatementStateDataForNonStaticNonVoidIxnevioType(InputParameter inputParameter, String referenceName, String returnObjectName, PathOutputData pathOutputData, TestOutputData outputData, boolean isException, String returnClassType) {
        WhenStatementStateData whenStatementStateData;
        if (isException) {
            whenStatementStateData = whenThenThrowStatement(pathOutputData, inputParameter, referenceName, returnObjectName, getPathIdentifier(pathOutputData), outputData, returnClassType);
        }else {
            whenStatementStateData = whenThenReturnStatement(pathOutputData, inputParameter, referenceName, returnObjectName, getPathIdentifier(pathOutputData), outputData, returnClassType);
        }
        return whenStatementStateData;
    }

    /**
     * Void instance calls get doNothing with its static import; void static calls get the static
     * do-nothing state and import the Answer type instead.
     */
    private static WhenStatementStateData getWhenStatementStateDataForVoidIxnevioType(InputParameter inputParameter, String referenceName, PathOutputData pathOutputData, TestOutputData outputData, boolean isStatic, String returnClassType) {
        WhenStatementStateData whenStatementStateData;
        if (!isStatic) {
            whenStatementStateData = doNothingWhenStatement(pathOutputData, inputParameter, referenceName, getPathIdentifier(pathOutputData), outputData, returnClassType);
        } else {
            whenStatementStateData = staticDoNothingWhenStatement(pathOutputData, inputParameter, referenceName, getPathIdentifier(pathOutputData), outputData, returnClassType);
        }
        return whenStatementStateData;
    }

    // Falls back to an empty when statement if the added statement carries no state data.
    private static WhenStatementStateData getWhenStatementStateData(InputParameter inputParameter, String referenceName, PathOutputData pathOutputData, TestOutputData outputData, WhenTestStatement whenTestStatement) {
        WhenStatementStateData stateData;
        // Statement state data is exposed under a wider type and cast back here.
        if (whenTestStatement.getStateData() != null) {
            stateData = (WhenStatementStateData) whenTestStatement.getStateData();
        } else {
            stateData = emptyWhenStatement(pathOutputData, inputParameter, referenceName, getPathIdentifier(pathOutputData), outputData);
        }
        return stateData;
    }

    private static WhenStatementStateData whenThenReturnStatement(PathOutputData pathOutputData, InputParameter inputParameter, String referenceName, String returnObject, String pathId, TestOutputData outputData, String returnType) {
        // The static import lets the generated test call doReturn without the Mockito prefix.
        ImportUtil.addStaticImportStatement("org.mockito.Mockito", "doReturn", outputData);
        return createWhenStatementStateData(pathOutputData, inputParameter, referenceName, inputParameter.getMethodExercised(), returnObject, WhenStatementConstants.WHEN_THEN_DO_RETURN, pathId, outputData, returnType);
    }

    private static WhenStatementStateData doNothingWhenStatement(PathOutputData pathOutputData, InputParameter inputParameter, String referenceName, String pathId, TestOutputData outputData, String returnClassType) {
        ImportUtil.addStaticImportStatement("org.mockito.Mockito", "doNothing", outputData);
        // Void calls return nothing, so the return object is null.
        return createWhenStatementStateData(pathOutputData, inputParameter, referenceName, inputParameter.getMethodExercised(), null, WhenStatementConstants.DO_NOTHING_WHEN, pathId, outputData, returnClassType);
    }

    private static WhenStatementStateData staticDoNothingWhenStatement(PathOutputData pathOutputData, InputParameter inputParameter, String referenceName, String pathId, TestOutputData outputData, String returnClassType) {
        ImportUtil.addImportStatement("org.mockito.stubbing.Answer", outputData);
        return createWhenStatementStateData(pathOutputData, inputParameter, referenceName, inputParameter.getMethodExercised(), null, WhenStatementConstants.DO_NOTHING_WHEN_STATIC, pathId, outputData, returnClassType);
    }

    private static WhenStatementStateData emptyWhenStatement(PathOutputData pathOutputData, InputParameter inputParameter, String referenceName, String pathId, TestOutputData outputData) {
        // Both the return object and the return type are null, since the fallback stubs nothing
        // specific.
        return createWhenStatementStateData(pathOutputData, inputParameter, referenceName, inputParameter.getMethodExercised(), null, WhenStatementConstants.EMPTY_WHEN, pathId, outputData, null);
    }

    private static WhenStatementStateData whenThenReturnStaticStatement(PathOutputData pathOutputData, InputParameter inputParameter, String referenceName, String returnObject, String pathId, TestOutputData outputData, String returnClassType) {
        return createWhenStatementStateData(pathOutputData, inputParameter, referenceName, inputParameter.getMethodExercised(), returnObject, WhenStatementConstants.WHEN_THEN_RETURN_STATIC, pathId, outputData, returnClassType);
    }

    private static WhenStatementStateData whenThenThrowStatement(PathOutputData pathOutputData, InputParameter inputParameter, String referenceName, String returnObject, String pathId, TestOutputData outputData, String returnClassType) {
        // Detection applies only when the recorded return type is exactly java.lang.Exception. The
        // flag becomes true when the method has no declared throws list or the list lacks that
        // exact name. For example, a method declaring only IOException that is stubbed to throw
        // java.lang.Exception gives true.
        boolean checkedExceptionAndNotThrowsInSignature = false;
        if ("java.lang.Exception".equals(inputParameter.getMethodExercised().getReturnValue().getValueType())) {
            checkedExceptionAndNotThrowsInSignature = inputParameter.getMethodExercised().getThrowsExceptions() == null || !inputParameter.getMethodExercised().getThrowsExceptions().contains("java.lang.Exception");
        }

        // Mockito's doThrow rejects a checked exception that the stubbed method does not declare,
        // so those cases are stubbed through doAnswer instead.
        if (checkedExceptionAndNotThrowsInSignature) {
            ImportUtil.addStaticImportStatement("org.mockito.Mockito", "doAnswer", outputData);
            return createWhenStatementStateData(pathOutputData, inputParameter, referenceName, inputParameter.getMethodExercised(), returnObject, WhenStatementConstants.WHEN_THEN_THROW_DO_ANSWER, pathId, outputData, returnClassType);
        } else {
            ImportUtil.addStaticImportStatement("org.mockito.Mockito", "doThrow", outputData);
            return createWhenStatementStateData(pathOutputData, inputParameter, referenceName, inputParameter.getMethodExercised(), returnObject, WhenStatementConstants.WHEN_THEN_DO_THROW, pathId, outputData, returnClassType);
        }
    }

    private static WhenStatementStateData whenThenThrowStaticStatement(PathOutputData pathOutputData, InputParameter inputParameter, String referenceName, String returnObject, String pathId, TestOutputData outputData, String returnClassType) {
        return createWhenStatementStateData(pathOutputData, inputParameter, referenceName, inputParameter.getMethodExercised(), returnObject, WhenStatementConstants.WHEN_THEN_THROW_STATIC, pathId, outputData, returnClassType);
    }

    private static WhenStatementStateData createWhenStatementStateData(PathOutputData pathOutputData, InputParameter inputParameter, String referenceName, MethodExercised methodExercised, String returnObject, String stateType, String pathId, TestOutputData outputData, String returnType) {
        // Each state object receives the path's generator variables, the reference name, the
        // exercised method and the path id alongside the chosen state type.
        return new WhenStatementStateData(GeneratorVariableHandlerUtil.getGeneratorVariables(pathOutputData), referenceName, methodExercised, inputParameter, returnObject, stateType, pathId, outputData, returnType);
    }

    private static String getPathIdentifier(PathOutputData pathOutputData) {
        return pathOutputData.getPathIdentifier();
    }

    /**
     * Builds matcher text for a parameter whose value is matched loosely. A typed matcher name
     * comes from the value type, its static import is added, and then one cast may be prefixed.
     * For a value type TypeUtil.isInt accepts, the result is "anyInt()".
     */
    public static String convertAnyParameter(TestOutputData outputData, IxnevioType ixnevioType, MethodParameterExercised p) {
        final String valueType = p.getValue().getValueType();
        String functionName = getAnyMethodName(valueType);

        //TODO Refactor below logic pls
        addImportForParameter(outputData, functionName);
        // A collection gets a cast only when no typed matcher such as anyList was found. The full
        // type is imported, but the cast uses the simple name from ClassUtil.extractClassName,
        // giving text like "(ArrayList) any()".
        if(TypeUtil.isCollection(valueType) && STR_ANY_METHOD.equals(functionName)){
            ImportUtil.addImportStatement(valueType, outputData);
            functionName = "(".concat(ClassUtil.extractClassName(valueType)).concat(") ").concat(functionName).concat("()");
        } else {
            functionName = functionName.concat("()");
        }
        // Non-collection values of inner-class/lambda, object, this or any kind get a cast, using
        // the class name from extractClassNameForImport. Collections are excluded, so a value is
        // never cast twice, and a null value type gets no cast.
        if (isIxnevioType(ixnevioType, IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA, IxnevioType.OBJECT, IxnevioType.THIS, IxnevioType.ANY) && valueType != null && !TypeUtil.isCollection(valueType)) {
            ImportUtil.addImportStatement(valueType, outputData);
            functionName = "(" + GeneratorClassUtil.extractClassNameForImport(valueType, outputData) + ") " + functionName;
        }
        return functionName;
    }

    /**
     * Mockito requires either all arguments of a stubbed call to be matchers or none of them, so
     * once any parameter uses a matcher, plain values are wrapped. For example, "5" becomes
     * "eq(5)" and eq is imported.
     */
    public static String addEqIfHasOneAny(TestOutputData outputData, boolean hasOneAny, String parameter) {
        if (hasOneAny) {
            addImportForParameter(outputData, STR_EQ_METHOD);
            return STR_EQ_METHOD + "(" + parameter + ")";
        } else {
            return parameter;
        }
    }

    /**
     * Turns a parameter into a concrete value expression, choosing a builder by its ixnevio type;
     * the first matching branch wins.
     */
    public static String convertRegularParameter(MethodExercised method, String pathId, TestOutputData outputData, MethodParameterExercised p) {
        // The path data is looked up by id, so pathId must name a path already registered in
        // outputData.
        PathOutputData pathOutputData = outputData.getPathOutputData(pathId);

        IxnevioType ixnevioType = getIxnevioType(p);
        // An EXCEPTION value without content is mocked like a MOCK value; one with content is
        // built as a real object in a later branch.
        if (isIxnevioType(ixnevioType, IxnevioType.MOCK) || (isIxnevioType(ixnevioType, IxnevioType.EXCEPTION) && p.getValue().getContent() == null)) {
            return handleMockOrException(p, method, pathOutputData, outputData);
        } else if (IxnevioType.isCollectionOrArray(ixnevioType)) {
            return ObjectCreatorUtil.createObjectList(p.getValue(), outputData, pathOutputData);
        } else if (isIxnevioType(IxnevioType.INPUT_STREAM, ixnevioType)) {
            return ObjectCreatorUtil.createObjectListForInputStream(p.getValue(), outputData, pathOutputData);
        } else if (isIxnevioType(IxnevioType.OBJECT, ixnevioType) || (isIxnevioType(ixnevioType, IxnevioType.EXCEPTION) && p.getValue().getContent() != null)) {
            return ObjectCreatorUtil.createObject(p.getValue().getValueType(), p.getValue().getGenericValueType(), p.getValue(), outputData, pathId, pathOutputData);
        } else if (isIxnevioType(IxnevioType.STRING_BUILDER, ixnevioType)) {
            return ObjectCreatorUtil.createStringBuilderFromValue(p.getValue(), outputData, pathOutputData);
        } else if (isIxnevioType(IxnevioType.THIS, ixnevioType)) {
            return handleThisType(p.getValue(), pathOutputData);
        } else if (isIxnevioType(IxnevioType.NULL, ixnevioType)) {
            return handleNullType(p.getValue(), outputData);
        } else if (isIxnevioType(IxnevioType.OPTIONAL, ixnevioType)) {
            return ObjectCreatorUtil.createOptionalFromValue(p.getValue(), outputData, pathOutputData);
        } else if (isIxnevioType(IxnevioType.ITERATOR, ixnevioType)) {
            return ObjectCreatorUtil.createIteratorObjectForValue(p.getValue(), null, outputData, pathOutputData);
        } else if (isIxnevioType(IxnevioType.PAIR, ixnevioType)) {
            return ObjectCreatorUtil.convertValuePair(p.getValue(), true, outputData, pathOutputData);
        } else {
            // Fallback for simple values rendered as text; java.math types get an import so a
            // literal built from them compiles.
            if (TypeUtil.isJavaMathType(p.getValue().getValueType())) {
                ImportUtil.addImportStatement(p.getValue().getValueType(), outputData);
            }
            return p.getValue().toTextFormat(new TestGeneratorClassNameExtractor(outputData));
        }

    }

    /**
     * A null value type returns "any". Otherwise the TypeUtil checks run in order and the first
     * match wins. List, Map and Set are tested before the general collection check, so a list gets
     * anyList rather than anyCollection.
     */
    private static String getAnyMethodName(String valueType) {
        String functionName = STR_ANY_METHOD;
        if (valueType == null) {
            return functionName;
        }
        if (TypeUtil.isInt(valueType)) {
            functionName = "anyInt";
        } else if (TypeUtil.isShort(valueType)) {
            functionName = "anyShort";
        } else if (TypeUtil.isLong(valueType)) {
            functionName = "anyLong";
        } else if (TypeUtil.isByte(valueType)) {
            functionName = "anyByte";
        } else if (TypeUtil.isFloat(valueType)) {
            functionName = "anyFloat";
        } else if (TypeUtil.isDouble(valueType)) {
            functionName = "anyDouble";
        } else if (TypeUtil.isString(valueType)) {
            functionName = "anyString";
        } else if (TypeUtil.isListInterface(valueType)) {
            functionName = "anyList";
        } else if (TypeUtil.isMapInterface(valueType)) {
            functionName = "anyMap";
        } else if (TypeUtil.isSetInterface(valueType)) {
            functionName = "anySet";
        } else if (TypeUtil.isCollectionInterface(valueType)) {
            functionName = "anyCollection";
        }

        return functionName;
    }

    private static void addImportForParameter(TestOutputData outputData,
                                              String functionName) {
        ImportUtil.addStaticImportStatement(MOCKITO_ARGUMENT_MATCHERS_IMPORT, functionName, outputData);
    }

    private static String handleMockOrException(MethodParameterExercised p, MethodExercised method, PathOutputData pathOutputData, TestOutputData outputData) {

        // The mock variable is named after the decapitalized simple class name, so a value of type
        // com.x.OrderService gives orderService. Only the new variable's reference name is
        // returned.
        String returnName = StringUtils.decapitalize(ClassUtil.extractClassName(p.getValue().getValueType()));
        MockedVariable mockedReturn = InputParamUtil.mockAndGetVariable(returnName, p.getValue(), method.hasParameterTypeAny(), pathOutputData, outputData, false);
        return mockedReturn.getReferenceName();
    }

    private static String handleThisType(Value value, PathOutputData pathOutputData) {
        // A THIS value is resolved by matching its uuid against the path's generator variables,
        // falling back to "target" when none matches.
        GeneratorVariable variableByUuid = GeneratorVariableHandlerUtil.getVariableByUuid(pathOutputData, value.getUuid());
        return variableByUuid == null ? "target" : variableByUuid.getReferenceName();
    }

    private static String handleNullType(Value value, TestOutputData outputData) {
        // An empty or null value type yields a bare null; otherwise the type is imported and the
        // null is cast, so an overloaded call still resolves to one method.
        if (org.apache.commons.lang3.StringUtils.isEmpty(value.getValueType())) {
            return "null";
        } else {
            ImportUtil.addImportStatement(value.getValueType(), outputData);
            String className = GeneratorClassUtil.extractClassNameForImport(value.getValueType(), outputData);
            return "(" + className + ") " + "null";
        }
    }


    /**
     * True when at least one parameter forces matchers for the whole call. That happens for an any
     * or inner-class/lambda value, a map stored as a collection, a collection on a static call, an
     * object returned from target code, a BigDecimal, or a this value when both the call and the
     * target method are static. An empty list gives false.
     */
    public static boolean hasOneAny(List<MethodParameterExercised> methodParameters, boolean isStaticCall, boolean targetMethodIsStatic) {
        return methodParameters.stream().anyMatch(
                p -> WhenStatementStateDataUtil.isIxnevioType(WhenStatementStateDataUtil.getIxnevioType(p), IxnevioType.ANY, IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA)
                        || WhenStatementStateDataUtil.isMapCollection(p)
                        || WhenStatementStateDataUtil.isStaticCollectionType(isStaticCall, WhenStatementStateDataUtil.getIxnevioType(p))
                        || isObjectCreatedByTargetCode(p)
                        || isBigDecimal(p)
                        || WhenStatementStateDataUtil.isThisAndIsStaticCallAndTargetMethodIsStatic(WhenStatementStateDataUtil.getIxnevioType(p), isStaticCall, targetMethodIsStatic)
        );
    }

    /**
     * Checks whether the parameter is an object returned by a method call made in the target code.
     */
    public static boolean isObjectCreatedByTargetCode(MethodParameterExercised p) {
        Value value = p.getValue();
        // Both kind and content are checked: only OBJECT values whose content came from a static
        // or instance method return count.
        return value.getIxnevioType() == IxnevioType.OBJECT && (value.getContent() instanceof StaticMethodReturnContent
                || value.getContent() instanceof MethodReturnContentFromValue);
    }

    public static boolean isBigDecimal(MethodParameterExercised p) {
        Value value = p.getValue();
        // The check uses the value type alone, whatever the ixnevio type is.
        return TypeUtil.isBigDecimal(value.getValueType());
    }

    private static boolean isMapCollection(MethodParameterExercised p) {
        // Matches a value whose type is a map but whose ixnevio type is COLLECTION.
        return TypeUtil.isMap(p.getValue().getValueType()) && isIxnevioType(getIxnevioType(p), IxnevioType.COLLECTION);
    }

    public static <T> T getValue(boolean condition, T isTrue, T isFalse) {
        // Both alternatives are evaluated by the caller before this ternary runs, so neither is
        // lazy.
        return condition ? isTrue : isFalse;
    }

    public static boolean isAnEnum(IxnevioType p) {
        return isIxnevioType(p, IxnevioType.ENUM);
    }

    public static boolean isInnerClass(IxnevioType p) {
        return isIxnevioType(p, IxnevioType.PRIVATE_INNER_CLASS_OR_LAMBDA);
    }

    public static boolean isThisAndIsStaticCallAndTargetMethodIsStatic(IxnevioType ixnevioType, boolean isStaticCall, boolean targetMethodIsStatic) {
        // All three must hold; a this value on a non-static call never counts.
        return targetMethodIsStatic && isStaticCall && IxnevioType.THIS == ixnevioType;
    }

    public static boolean isAnyOrCollection(boolean isStaticCall, IxnevioType p) {
        // ANY always counts; COLLECTION counts only on a static call.
        return isIxnevioType(p, IxnevioType.ANY) || isStaticCollectionType(isStaticCall, p);
    }

    private static boolean isStaticCollectionType(boolean isStaticCall, IxnevioType p) {
        return isStaticCall && isIxnevioType(p, IxnevioType.COLLECTION);
    }

    public static boolean isIxnevioType(IxnevioType p, IxnevioType... matchers) {
        // Membership test over the varargs; with no matchers it returns false.
        return Arrays.asList(matchers).contains(p);
    }

    public static IxnevioType getIxnevioType(MethodParameterExercised p) {
        return p.getValue().getIxnevioType();
    }

    public static boolean hasParameterTypeAnyPresent(boolean isStaticCall, InputParameter inputParameter) {
        // Checks the same conditions as hasOneAny except the map-as-collection and static-this
        // cases, and reads the parameters from the input parameter's exercised method.
        return inputParameter.getMethodExercised().getParameters().stream()
                .anyMatch(p -> isAnyOrCollection(isStaticCall, p.getValue().getIxnevioType()) || isInnerClass(p.getValue().getIxnevioType()) || isObjectCreatedByTargetCode(p) || isBigDecimal(p));
    }
}
