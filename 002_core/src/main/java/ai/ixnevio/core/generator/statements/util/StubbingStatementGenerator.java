/*
 * Builds Mockito stubbing state and argument source text for generated tests. buildStubbing picks
 * a stubbing kind from the ixnevio type and the static and void flags, and records any needed
 * Mockito import in the TestOutputData as a side effect. It wraps the state in a WhenStatement,
 * appends that statement to the path's statements, and returns the statement's state, or an
 * EmptyWhen state when that is null. The argument helpers turn exercised parameters into matcher
 * text such as anyInt(), eq(...) wrappers, or value expressions chosen by ixnevio type. Each
 * helper registers its own imports. The only shared state is the class loader handed to every
 * helper created here.
 */
package ai.ixnevio.core.generator.statements.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.StringUtils;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.MethodExercised;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.parameter.InputParameter;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.generator.beans.PathOutputData;
import ai.ixnevio.core.generator.beans.TestOutputData;
import ai.ixnevio.core.generator.extractor.TestClassNameExtractor;
import ai.ixnevio.core.generator.statements.WhenStatement;
import ai.ixnevio.core.generator.statements.bean.WhenStatementStateData;
import ai.ixnevio.core.generator.util.ImportManager;
import ai.ixnevio.core.generator.util.MockStatementGenerator;
import ai.ixnevio.core.generator.util.TypeNameResolver;
import ai.ixnevio.core.generator.util.ValueCodeGenerator;
import ai.ixnevio.core.generator.variables.GeneratorVariable;
import ai.ixnevio.core.generator.variables.GeneratorVariables;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The only field is the class loader, so one instance can serve any number of calls; every helper
 * it uses is created fresh per call.
 */
public class StubbingStatementGenerator {
    /**
     * Matcher names are bare static method names; registerMatcher imports them from
     * ARGUMENT_MATCHERS_CLASS so the generated code can call them unqualified.
     */
    private static final String ANY_MATCHER   = "any";
    private static final String EQ_MATCHER    = "eq";
    private static final String ARGUMENT_MATCHERS_CLASS =
            "org.mockito.ArgumentMatchers";

    /**
     * Passed to each ImportManager, TypeNameResolver, ValueCodeGenerator, TypeUtil and
     * MockStatementGenerator created here, and into every WhenStatementStateData.
     */
    private final ClassLoader classLoader;

    public StubbingStatementGenerator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    // ── Public API ────────────────────────────────────────────────────────────

    public WhenStatementStateData buildStubbing(InputParameter parameter,
                                                String objectName,
                                                IxnevioType ixnevioType,
                                                String targetName,
                                                PathOutputData pathOut,
                                                TestOutputData testOut,
                                                boolean isStatic,
                                                boolean isVoid,
                                                String positionUuid,
                                                String emrNodeUuid) {
        // Choosing the kind also records the Mockito import that kind needs in testOut, before any
        // statement exists.
        WhenStatementStateData stateData = chooseStubbingKind(parameter, objectName, ixnevioType, targetName, pathOut, testOut, isStatic, isVoid, emrNodeUuid);
        WhenStatement whenStatement = new WhenStatement(stateData, positionUuid);
        // The statement is added to the path's list before the result is resolved, so it is stored
        // even when resolveStubbing later falls back to an EmptyWhen state.
        pathOut.getPathLevelStatements().add(whenStatement);
        return resolveStubbing(parameter, objectName, pathOut, testOut, whenStatement);
    }

    /**
     * VOID ixnevio type gives doNothing, static or instance. Otherwise isStatic picks the static
     * builders. In both branches isVoid selects a throwing stubbing and false selects a returning
     * one.
     */
    private WhenStatementStateData chooseStubbingKind(InputParameter parameter, String objectName, IxnevioType ixnevioType, String targetName, PathOutputData pathOut, TestOutputData testOut, boolean isStatic, boolean isVoid, String emrNodeUuid) {
        if (ixnevioType == IxnevioType.VOID) {
            return buildVoidStubbing(parameter, objectName, pathOut, testOut, isStatic, emrNodeUuid);
        } else if (isStatic) {
            // buildReturnStubbing handles only the static case and buildExceptionStubbing handles
            // only the instance case; each then branches on isVoid.
            return buildReturnStubbing(parameter, objectName, targetName, pathOut, testOut, isVoid, emrNodeUuid);
        } else {
            return buildExceptionStubbing(parameter, objectName, targetName, pathOut, testOut, isVoid, emrNodeUuid);
        }
    }

    /**
     * Static, non-VOID case: isVoid true tags WHEN_THEN_THROW_STATIC, otherwise
     * WHEN_THEN_RETURN_STATIC; neither branch adds a Mockito import.
     */
    private WhenStatementStateData buildReturnStubbing(InputParameter parameter, String objectName, String targetName, PathOutputData pathOut, TestOutputData testOut, boolean isVoid, String emrNodeUuid) {
        WhenStatementStateData stateData;
        if (isVoid) {
            stateData = buildWhenThenThrowStatic(pathOut, parameter, objectName, targetName,
                    getSubjectName(pathOut), testOut, emrNodeUuid);
        }
        else {
            stateData = buildWhenThenReturnStatic(pathOut, parameter, objectName, targetName,
                    getSubjectName(pathOut), testOut, emrNodeUuid);
        }
return stateData;
    }

    /**
     * Instance, non-VOID case: isVoid true goes to buildWhenThenThrow, which picks doAnswer or
     * doThrow; false goes to doReturn, tagged WHEN_THEN_DO_RETURN.
     */
    private WhenStatementStateData buildExceptionStubbing(InputParameter parameter, String objectName, String targetName, PathOutputData pathOut, TestOutputData testOut, boolean isVoid, String emrNodeUuid) {
        WhenStatementStateData stateData;
        if (isVoid) {
            stateData = buildWhenThenThrow(
                    pathOut, parameter, objectName, targetName,
                    getSubjectName(pathOut), testOut, emrNodeUuid);
        }
        else {
            stateData = buildWhenThenDoReturn(
                    pathOut, parameter, objectName, targetName,
                    getSubjectName(pathOut), testOut, emrNodeUuid);
        }
        return stateData;
    }

    /**
     * VOID-type case: the instance form imports doNothing and is tagged DO_NOTHING_WHEN, while the
     * static form imports the Answer type and is tagged DO_NOTHING_WHEN_STATIC.
     */
    private WhenStatementStateData buildVoidStubbing(InputParameter parameter, String objectName, PathOutputData pathOut, TestOutputData testOut, boolean isStatic, String emrNodeUuid) {
        WhenStatementStateData stateData;
        if (!isStatic) {
            stateData = buildDoNothingWhen(pathOut, parameter, objectName,
                    getSubjectName(pathOut), testOut, emrNodeUuid);
        }
        else {
            stateData = buildDoNothingWhenStatic(pathOut, parameter, objectName,
                    getSubjectName(pathOut), testOut, emrNodeUuid);
        }
return stateData;
    }

    /**
     * Reads the state back from the stored statement. Only when that yields null is an EmptyWhen
     * state built; it is returned to the caller but not attached to the statement already in the
     * path list.
     */
    private WhenStatementStateData resolveStubbing(InputParameter parameter, String objectName, PathOutputData pathOut, TestOutputData testOut, WhenStatement whenStatement) {
        WhenStatementStateData stateData;
        if (whenStatement.getStateData() != null) {
            stateData = (WhenStatementStateData) whenStatement.getStateData();
        }
        else {
            stateData = buildEmptyWhen(pathOut, parameter, objectName,
                    getSubjectName(pathOut), testOut);
        }
        return stateData;
    }

    // ── Stubbing builders ─────────────────────────────────────────────────────

    private WhenStatementStateData buildWhenThenDoReturn(
            PathOutputData pathOut, InputParameter parameter,
            String objectName, String targetName,
            String subjectName, TestOutputData testOut, String emrNodeUuid) {
        // Registers doReturn as a Mockito static import in testOut before building state tagged
        // WHEN_THEN_DO_RETURN.
        new ImportManager(classLoader).addStatement("org.mockito.Mockito", StubbingNames.DO_RETURN, testOut);
        return newStubbingStatement(pathOut, parameter, objectName,
                parameter.getMethodExercised(),
                targetName, StubbingNames.WHEN_THEN_DO_RETURN,
                subjectName, testOut, emrNodeUuid);
    }

    private WhenStatementStateData buildDoNothingWhen(
            PathOutputData pathOut, InputParameter parameter,
            String objectName, String subjectName, TestOutputData testOut, String emrNodeUuid) {
        new ImportManager(classLoader).addStatement("org.mockito.Mockito", StubbingNames.DO_NOTHING, testOut);
        // targetName is passed as null because the VOID kind has no value to assign.
        return newStubbingStatement(pathOut, parameter, objectName,
                parameter.getMethodExercised(),
                null, StubbingNames.DO_NOTHING_WHEN,
                subjectName, testOut, emrNodeUuid);
    }

    private WhenStatementStateData buildDoNothingWhenStatic(
            PathOutputData pathOut, InputParameter parameter,
            String objectName, String subjectName, TestOutputData testOut, String emrNodeUuid) {
        // The static do-nothing form imports the Answer type, not doNothing.
        new ImportManager(classLoader).addTypeIfNeeded("org.mockito.stubbing.Answer", testOut);
        return newStubbingStatement(pathOut, parameter, objectName,
                parameter.getMethodExercised(),
                null, StubbingNames.DO_NOTHING_WHEN_STATIC,
                subjectName, testOut, emrNodeUuid);
    }

    private WhenStatementStateData buildEmptyWhen(
            PathOutputData pathOut, InputParameter parameter,
            String objectName, String subjectName, TestOutputData testOut) {
        // Fallback state: it has no target name and no emr node uuid, and it registers no import.
        return newStubbingStatement(pathOut, parameter, objectName,
                parameter.getMethodExercised(),
                null, StubbingNames.EMPTY_WHEN,
                subjectName, testOut, null);
    }

    private WhenStatementStateData buildWhenThenReturnStatic(
            PathOutputData pathOut, InputParameter parameter,
            String objectName, String targetName,
            String subjectName, TestOutputData testOut, String emrNodeUuid) {
        // Like buildWhenThenThrowStatic, this builder registers no Mockito import of its own.
        return newStubbingStatement(pathOut, parameter, objectName,
                parameter.getMethodExercised(),
                targetName, StubbingNames.WHEN_THEN_RETURN_STATIC,
                subjectName, testOut, emrNodeUuid);
    }

    private WhenStatementStateData buildWhenThenThrow(
            PathOutputData pathOut, InputParameter parameter,
            String objectName, String targetName,
            String subjectName, TestOutputData testOut, String emrNodeUuid) {
        ImportManager importManager = new ImportManager(classLoader);
        // A java.lang.Exception the method does not declare is thrown through doAnswer
        boolean isException =
                "java.lang.Exception".equals(parameter.getMethodExercised().getReturnValue().getValueType())
                        && (parameter.getMethodExercised().getThrowsExceptions() == null ||
                        !parameter.getMethodExercised().getThrowsExceptions().contains("java.lang.Exception"));
        // Example: a return value type of java.lang.Exception with a throws list of null or
        // [java.io.IOException] takes doAnswer. A throws list containing java.lang.Exception, or
        // any other value type such as java.lang.RuntimeException, takes doThrow.
        if (isException) {
            importManager.addStatement("org.mockito.Mockito", StubbingNames.DO_ANSWER, testOut);
            return newStubbingStatement(pathOut, parameter, objectName,
                    parameter.getMethodExercised(),
                    targetName, StubbingNames.WHEN_THEN_THROW_DO_ANSWER,
                    subjectName, testOut, emrNodeUuid);
        } else {
            importManager.addStatement("org.mockito.Mockito", StubbingNames.DO_THROW, testOut);
            return newStubbingStatement(pathOut, parameter, objectName,
                    parameter.getMethodExercised(),
                    targetName, StubbingNames.WHEN_THEN_DO_THROW,
                    subjectName, testOut, emrNodeUuid);
        }
    }

    private WhenStatementStateData buildWhenThenThrowStatic(
            PathOutputData pathOut, InputParameter parameter,
            String objectName, String targetName,
            String subjectName, TestOutputData testOut, String emrNodeUuid) {
        return newStubbingStatement(pathOut, parameter, objectName,
                parameter.getMethodExercised(),
                targetName, StubbingNames.WHEN_THEN_THROW_STATIC,
                subjectName, testOut, emrNodeUuid);
    }

    private WhenStatementStateData newStubbingStatement(
            PathOutputData pathOut, InputParameter parameter,
            String objectName, MethodExercised method,
            String targetName, String refType,
            String subjectName, TestOutputData testOut, String emrNodeUuid) {
        // Each state captures the path's current generator variables at build time, together with
        // the loader and all naming inputs.
        return new WhenStatementStateData(classLoader,
                GeneratorVariables.getVariables(pathOut), objectName,
                method, parameter, targetName, refType, subjectName,
                testOut, emrNodeUuid);
    }

    private String getSubjectName(PathOutputData pathOut) {
        // The subject name is the path identifier, so every stubbing built for the same path
        // shares it.
        return pathOut.getPathIdentifier();
    }

    // ── Argument matcher helpers ──────────────────────────────────────────────

    public String buildArgumentMatcher(TestOutputData testOut,
                                       IxnevioType ixnevioType,
                                       String typeName) {
        // Example: a type accepted by isInt gives anyInt(). A type that matches no TypeUtil check,
        // with ixnevio type OBJECT, gives any() prefixed by a cast to its resolved name, after the
        // type is imported. A null typeName gives plain any() with no cast, even for OBJECT.
        ImportManager importManager = new ImportManager(classLoader);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        String matcher = anyMatcherFor(typeName);
        // The matcher's static import is registered whether or not a cast is added later.
        registerMatcher(testOut, matcher);
        String argument = matcher.concat("()");

        // Only PRIVATE_INNER_CLASS and OBJECT get a cast. The cast text comes from
        // TypeNameResolver after the type is imported, so it matches the imports recorded in
        // testOut.
        if (isOneOf(ixnevioType, IxnevioType.PRIVATE_INNER_CLASS, IxnevioType.OBJECT)) {
            if (typeName != null) {
                importManager.addTypeIfNeeded(typeName, testOut);
                argument = "(" + typeNameResolver.resolveTypeName(typeName, testOut) + ") " + argument;
            }
        }
        return argument;
    }

    public String wrapWithEq(TestOutputData testOut, boolean addEq,
                             String argumentText) {
        // With addEq false, the text is returned untouched and eq is not imported; with true, "5"
        // becomes "eq(5)".
        if (addEq) {
            registerMatcher(testOut, EQ_MATCHER);
            return EQ_MATCHER + "(" + argumentText + ")";
        }
        return argumentText;
    }

    /** Builds the argument text for an exercised parameter. */
    public String toArgumentText(MethodExercised methodExercised,
                                 String objectName,
                                 TestOutputData testOut,
                                 ParameterExercised param) {
        // The branches are tested in order and the first matching ixnevio type wins; any type not
        // listed falls to the final text-format branch.
        ValueCodeGenerator valueCodeGenerator = new ValueCodeGenerator(classLoader);
        ImportManager importManager = new ImportManager(classLoader);
        // pathOut is looked up from testOut by objectName and passed to every generator that needs
        // path variables.
        PathOutputData pathOut = testOut.findPathOutput(objectName);
        IxnevioType ixnevioType=getIxnevioType(param);
        if (isOneOf(ixnevioType, IxnevioType.MOCK, IxnevioType.EXCEPTION)) {
            return buildMockArgument(param, methodExercised, pathOut, testOut);
        } else if (ixnevioType.isCollectionOrArray()) {
            return valueCodeGenerator.generateExpression(
                    param.getValue(), testOut, pathOut);
        } else if (isOneOf(IxnevioType.INPUT_STREAM,ixnevioType)) {
            return valueCodeGenerator.generateInputStream(
                    param.getValue(), testOut, pathOut);
        } else if (isOneOf(IxnevioType.OBJECT,ixnevioType)) {
            return valueCodeGenerator.generateValue(
                    param.getValue().getValueType(),
                    param.getValue().getGenericValueType(),
                    param.getValue(), testOut, objectName, pathOut);
        } else if (isOneOf(IxnevioType.STRING_BUILDER,ixnevioType)) {
            return valueCodeGenerator.generateObjectVariable(
                    param.getValue(), testOut, pathOut);
        } else if (isOneOf(IxnevioType.THIS,ixnevioType)) {
            return findTargetVariable(param.getValue(), pathOut);
        } else if (isOneOf(IxnevioType.NULL,ixnevioType)) {
            return buildNullArgument(param.getValue(), testOut);
        } else if (isOneOf(IxnevioType.OPTIONAL,ixnevioType)) {
            return valueCodeGenerator.generateOptional(
                    param.getValue(), testOut, pathOut);
        } else if (isOneOf(IxnevioType.ITERATOR,ixnevioType)) {
            return valueCodeGenerator.generateIteratorValue(
                    param.getValue(), param.getName(), testOut, pathOut);
        } else {
            // Types that TypeUtil treats as java.math types get an import; all other types rely on
            // the value's own text form alone.
            if (TypeUtil.isJavaMathType(param.getValue().getValueType()))
                importManager.addTypeIfNeeded(param.getValue().getValueType(), testOut);
            return param.getValue().toTextFormat(
                    new TestClassNameExtractor(classLoader, testOut));
        }
    }

    /**
     * The first matching check wins, so a null or unmatched name stays any. A name accepted by
     * isListInterface gives anyList, and one accepted by isString gives anyString.
     */
    private String anyMatcherFor(String typeName) {
        String matcher = ANY_MATCHER;
        if (typeName == null) 
            return matcher;
        if (TypeUtil.isInt(typeName))         matcher = "anyInt";
        else if (TypeUtil.isShort(typeName))   matcher = "anyShort";
        else if (TypeUtil.isLong(typeName))    matcher = "anyLong";
        else if (TypeUtil.isByte(typeName))    matcher = "anyByte";
        else if (TypeUtil.isFloat(typeName))   matcher = "anyFloat";
        else if (TypeUtil.isDouble(typeName))  matcher = "anyDouble";
        else if (TypeUtil.isString(typeName))  matcher = "anyString";
        else if (TypeUtil.isListInterface(typeName)) matcher = "anyList";
        else if (TypeUtil.isMapInterface(typeName))  matcher = "anyMap";
        else if (TypeUtil.isSetInterface(typeName))  matcher = "anySet";
        return matcher;
    }

    /**
     * Records the matcher as a static import from ArgumentMatchers in testOut, using a new
     * ImportManager each call.
     */
    private void registerMatcher(TestOutputData testOut, String matcher) {
        new ImportManager(classLoader)
                .addStatement(ARGUMENT_MATCHERS_CLASS, matcher, testOut);
    }

    private String buildMockArgument(ParameterExercised param,
                                     MethodExercised methodExercised,
                                     PathOutputData pathOut,
                                     TestOutputData testOut) {
        // The mock variable name is the decapitalized class name extracted from the value type; if
        // extraction yields FooService, the name is fooService. Only the created variable's
        // reference name is returned.
        return new MockStatementGenerator(classLoader)
                .createMockVariable(
                        StringUtils.decapitalize(ClassUtil.extractClassName(
                                param.getValue().getValueType())),
                        param.getValue(),
                        methodExercised.hasParameterTypeAny(),
                        pathOut, testOut).getReferenceName();
    }

    private String findTargetVariable(Value value, PathOutputData pathOut) {
        GeneratorVariable variable =
                GeneratorVariables.findByUuid(pathOut, value.getUuid());
        // A THIS value resolves to the variable recorded under its uuid, falling back to the
        // literal name target when none is found.
        return variable == null ? "target" : variable.getReferenceName();
    }

    private String buildNullArgument(Value value, TestOutputData testOut) {
        ImportManager importManager = new ImportManager(classLoader);
        TypeNameResolver typeNameResolver = new TypeNameResolver(classLoader);
        // A null or empty value type gives a bare null. Otherwise the type is imported and the
        // result is null cast to the resolved type name.
        if (org.apache.commons.lang3.StringUtils.isEmpty(value.getValueType())) return "null";
        importManager.addTypeIfNeeded(value.getValueType(), testOut);
        return "(" + typeNameResolver.resolveTypeName(value.getValueType(), testOut) + ") null";
    }

    public boolean hasComplexArgument(List<ParameterExercised> params,
                                      boolean isVoid) {
        // True if any parameter is ANY or PRIVATE_INNER_CLASS, is a Map whose ixnevio type is
        // COLLECTION, is a COLLECTION while isVoid is true, or is an OBJECT built or returned by
        // target code; an empty list gives false.
        return params.stream().anyMatch(p ->
                isOneOf(getIxnevioType(p),IxnevioType.ANY, IxnevioType.PRIVATE_INNER_CLASS) ||
                        isMapOfCollections(p) ||
                        isCollectionWhenAllowed(isVoid, getIxnevioType(p)) ||
                        isTargetCreatedOrReturned(p));
    }

    public boolean isTargetCreatedOrReturned(ParameterExercised p) {
        Value value = p.getValue();
        // Example: an OBJECT whose NewInstanceContent is not created by target code gives false.
        // Any StaticMethodReturnContent or MethodReturnContentFromValue gives true whatever its
        // origin, but only when the ixnevio type is OBJECT.
        return value.getIxnevioType() == IxnevioType.OBJECT && ((
                value.getContent() instanceof NewInstanceContent newInstanceContent
                        && newInstanceContent.isCreatedByTargetCode() )
                || value.getContent() instanceof StaticMethodReturnContent
                || value.getContent() instanceof MethodReturnContentFromValue);
    }

    /**
     * The Map check does not depend on the void flag, unlike the plain COLLECTION check in
     * isCollectionWhenAllowed.
     */
    private boolean isMapOfCollections(ParameterExercised p) {
        // A Map type only counts here when its ixnevio type is COLLECTION.
        return new TypeUtil(classLoader).isMap(p.getValue().getValueType()) &&
                isOneOf(getIxnevioType(p), IxnevioType.COLLECTION);
    }

    public <T> T select(boolean condition, T trueVal, T falseVal) {
        // Both values are evaluated by the caller before the choice is made, as with any Java
        // method arguments.
        return condition ? trueVal : falseVal;
    }

    public boolean isEnum(IxnevioType ixnevioType) {
        return isOneOf(ixnevioType, IxnevioType.ENUM);
    }

    public boolean isPrivateInnerClass(IxnevioType ixnevioType) {
        return isOneOf(ixnevioType, IxnevioType.PRIVATE_INNER_CLASS);
    }

    public boolean isAnyOrCollection(boolean isVoidMethod,
                                     IxnevioType ixnevioType) {
        return isOneOf(ixnevioType, IxnevioType.ANY) ||
                isCollectionWhenAllowed(isVoidMethod, ixnevioType);
    }

    private boolean isCollectionWhenAllowed(boolean isVoidMethod,
                                            IxnevioType ixnevioType) {
        // COLLECTION counts only for void methods; for a non-void method this is false.
        return isVoidMethod && isOneOf(ixnevioType, IxnevioType.COLLECTION);
    }

    public boolean isOneOf(IxnevioType needle, IxnevioType... haystack) {
        // A new set is built from the varargs on each call; an empty haystack gives false, and
        // order and duplicates do not matter.
        return Arrays.stream(haystack).collect(Collectors.toSet()).contains(needle);
    }

    public IxnevioType getIxnevioType(ParameterExercised parameterExercised) {
        // Precondition: the parameter's value is non-null, otherwise this call fails.
        return parameterExercised.getValue().getIxnevioType();
    }

    public boolean hasArgumentNeedingMatcher(boolean isVoidMethod,
                                             InputParameter parameter) {
        // This is the same test as hasComplexArgument, except that a Map whose ixnevio type is
        // COLLECTION is not matched on its own. Parameters come from the exercised method, and an
        // empty parameter list gives false.
        return parameter.getMethodExercised().getParameters().stream()
                .anyMatch(p -> isAnyOrCollection(isVoidMethod, p.getValue().getIxnevioType())
                        || isPrivateInnerClass(p.getValue().getIxnevioType())
                        || isTargetCreatedOrReturned(p));
    }
}
