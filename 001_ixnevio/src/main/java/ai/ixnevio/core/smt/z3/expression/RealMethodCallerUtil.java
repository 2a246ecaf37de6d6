/*
 * Decides whether a call, field read or constructor met during analysis can be replayed on real
 * JVM objects through reflection, and then runs it. The boolean gate methods check the project's
 * reflection setting, the receiver, the parameters and the expected return Value. Callers then use
 * the call entry points, which turn Values into objects through ValueObjectConversionUtil, invoke
 * them through MethodInvoker or java.lang.reflect, and write the result back into the expected
 * return Value. Collection Values hold both content and a real object, and these are kept in step
 * through ObjectValuePair lists. Array arguments are converted twice so that changes made by the
 * callee can be written back. Classes are loaded through the class loader of the current execution
 * context.
 */
package ai.ixnevio.core.smt.z3.expression;

import ai.ixnevio.core.cli.service.yaml.JarExtractor;
import ai.ixnevio.core.common.reflection.MethodInvoker;
import ai.ixnevio.core.common.reflection.MethodInvokerResult;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.MethodUtil;
import ai.ixnevio.core.common.util.ReflectionValueFillerUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectValuePair;
import ai.ixnevio.core.parser.asm.MethodParameter;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.metadata.MethodMetadata;
import ai.ixnevio.core.settings.ProjectConfiguration;
import ai.ixnevio.core.settings.ProjectConfigurationProvider;
import ai.ixnevio.core.smt.z3.Z3ContextManager;
import ai.ixnevio.core.smt.z3.expression.character.CharExprManager;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

import static ai.ixnevio.core.extractor.input.value.IxnevioType.ARRAY;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.BASIC;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.COLLECTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.ENUM;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.MOCK;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.NULL;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OBJECT;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.UNKNOWN;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.VOID;

@Slf4j
@UtilityClass
public class RealMethodCallerUtil {

    /**
     * Prefix of Object's default toString, which holds an identity hash code rather than content;
     * results containing it are rejected as replay results.
     */
    public static final String STR_OBJECT_CLASS_TO_STRING = "java.lang.Object@";

    /**
     * Looser gate than allParametersFilledForReflection. The receiver (when present) must have a
     * real value of kind OBJECT, BASIC, ENUM or UNKNOWN. The expected return must not be an
     * unsupported collection, array, unknown class or pair type. Every parameter's real value must
     * have a basic, basic-array or enum type. A null stackValue skips the receiver checks, as for
     * a static call.
     */
    public static boolean areAllParametersSupportedForReflectionSecondCheck(StackValue stackValue, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {

        ProjectConfiguration projectConfiguration = ProjectConfigurationProvider.getInstance().get(ExecutionContextHolder.get().getProjectId());
        // Only an explicit FALSE disables reflection; a null setting counts as enabled.
        if (Boolean.FALSE.equals(projectConfiguration.getUseReflection())) {
            return false;
        }

        if (stackValue != null) {
            Value realValueForStackValue = stackValue.getRealValue();
            if (realValueForStackValue == null || !List.of(OBJECT, BASIC, ENUM, UNKNOWN).contains(realValueForStackValue.getIxnevioType())) {
                return false;
            }
            var instanceObject = ValueObjectConversionUtil.convertValueToObjectCatchingException(realValueForStackValue);
            // A receiver that cannot be converted to an object is still accepted if it is flagged
            // for a second check, is BASIC or ENUM, or is a concrete java.* class with a no-arg
            // constructor.
            if (instanceObject == null && !realValueForStackValue.isNeedReflectionSecondCheck() && realValueForStackValue.getIxnevioType() != BASIC && realValueForStackValue.getIxnevioType() != ENUM
                    && !isJavaPackageConcreteAndHasDefaultConstructor(realValueForStackValue.getValueType())) {
                return false;
            }
        }
        // && binds tighter than ||, so each of the four lines is its own rejecting condition.
        if (valueExpectedToBeReturned.getIxnevioType() == COLLECTION && !TypeUtil.isBasicType(valueExpectedToBeReturned.getGenericValueType()) ||
                valueExpectedToBeReturned.getIxnevioType() == ARRAY && !TypeUtil.isArrayBasicType(valueExpectedToBeReturned.getValueType()) ||
                valueExpectedToBeReturned.getIxnevioType() == UNKNOWN && !FunctionsToSkipUtil.isClassToIgnoreCreationOfDependencyCall(valueExpectedToBeReturned.getValueType()) ||
                TypeUtil.isPairType(valueExpectedToBeReturned.getValueType())) {
            return false;
        }
        // An empty parameter list passes, because allMatch on an empty stream is true.
        return parameters.stream().allMatch(methodParameter -> {
            var parameterValue = methodParameter.getParserStackValue().getRealValue();
            return parameterValue != null &&
                    (TypeUtil.isBasicType(parameterValue.getValueType()) || TypeUtil.isArrayBasicType(parameterValue.getValueType()) || TypeUtil.isEnum(parameterValue.getValueType()));
        });
    }

    /**
     * Strict gate: the receiver's real value must exist, be filled for reflection and not be a
     * MOCK. Reflection must not be switched off. Then the return-type and receiver/parameter
     * checks must both pass. A null stackValue skips the receiver test.
     */
    public static boolean allParametersFilledForReflection(StackValue stackValue, List<MethodParameter> parameters, Value valueExpectedToBeReturned) {
        if (stackValue != null && (stackValue.getRealValue() == null || !stackValue.getRealValue().isFilledForReflection() || stackValue.getRealValue().getIxnevioType() == MOCK)) {
            return false;
        }
        ProjectConfiguration projectConfiguration = ProjectConfigurationProvider.getInstance().get(ExecutionContextHolder.get().getProjectId());
        if (Boolean.FALSE.equals(projectConfiguration.getUseReflection())) {
            return false;
        }
        return suitableForReflectionBasedOnReturnType(valueExpectedToBeReturned) && suitableForReflectionBasedOnStackValueAndParameters(stackValue, parameters);
    }

    /**
     * For example "java.util.ArrayList" can pass, while "java.util.List" fails as an interface and
     * any name outside java.* fails at once.
     */
    static boolean isJavaPackageConcreteAndHasDefaultConstructor(String className) {
        if (StringUtils.isEmpty(className)) {
            return false;
        }
        if (!className.startsWith("java.")) {
            return false;
        }
        var classWrapper = ClassWrapperCache.getInstance().getClassWrapper(className);
        if (classWrapper.isAbstract() || classWrapper.isInterface()) {
            return false;
        }
        return hasDefaultConstructor(className);
    }

    /**
     * Every non-collection return is accepted. Maps are checked on key and value. Other
     * collections are accepted only when the class taken from the generic type classifies as
     * BASIC, ENUM or NULL.
     */
    static boolean suitableForReflectionBasedOnReturnType(Value valueExpectedToBeReturned) {
        if (valueExpectedToBeReturned.getIxnevioType() == COLLECTION) {
            if (TypeUtil.isMap(valueExpectedToBeReturned.getValueType())) {
                return suitableForReflectionOnReturnTypeMap(valueExpectedToBeReturned);
            }
            ImmutablePair<String, String> immutablePair = ClassUtil.extractClassAndGeneric(valueExpectedToBeReturned.getGenericValueType());
            var ixnevioType = IxnevioType.getIxnevioType(immutablePair.getLeft());
            return ixnevioType == BASIC || ixnevioType == ENUM || ixnevioType == NULL;
        }
        return true;
    }

    /**
     * A null key/value pair from the generic type means the map's types cannot be checked, so the
     * map is refused. Otherwise key and value must each be BASIC or ENUM.
     */
    static boolean suitableForReflectionOnReturnTypeMap(Value valueExpectedToBeReturned) {
        ImmutablePair<String, String> immutablePair = ClassUtil.extractMapKeyValuePairFromGenericValue(valueExpectedToBeReturned.getGenericValueType());
        if (immutablePair == null) {
            return false;
        }
        var ixnevioTypeKey = IxnevioType.getIxnevioType(immutablePair.getLeft());
        var ixnevioTypeValue = IxnevioType.getIxnevioType(immutablePair.getRight());

        return (ixnevioTypeKey == BASIC || ixnevioTypeKey == ENUM) && (ixnevioTypeValue == BASIC || ixnevioTypeValue == ENUM);
    }

    /**
     * When the receiver is a collection with a generic type, it first tries to build a real object
     * from the content. With UNKNOWN element generics, it either refuses (no real object) or
     * requires the real object's size to match the content. Parameters of OBJECT or UNKNOWN type
     * must then also carry a real object. For any other receiver, every parameter only has to be
     * filled for reflection.
     */
    static boolean suitableForReflectionBasedOnStackValueAndParameters(StackValue stackValue, List<MethodParameter> parameters) {

        if (stackValue != null && stackValue.getRealValue() != null && stackValue.getRealValue().getIxnevioType() == COLLECTION) {
            if (stackValue.getRealValue().getGenericValueType() != null) {
                if (stackValue.getRealValue().getObjectReturnedUsingReflection() == null) {
                    // Built lazily, so that later checks can reuse the object stored on the Value.
                    attemptToConstructCollectionObjectFromContent(stackValue.getRealValue());
                }
                if (stackValue.getRealValue().getObjectReturnedUsingReflection() == null) {
                    // without a real object, generics of unknown type cannot be used for reflection
                    var genericValueTypes = ClassUtil.extractGenericsClasses(stackValue.getRealValue().getGenericValueType());
                    var hasObjectType = genericValueTypes.stream().anyMatch(type -> {
                        var stackValueGenericIxnevioType = IxnevioType.getIxnevioType(type);
                        return stackValueGenericIxnevioType == UNKNOWN;
                    });
                    if (hasObjectType) {
                        return false;
                    }
                } else if (stackValue.getRealValue().getSuggestedContent() instanceof CollectionContent collectionContent) {
                    var realObject = stackValue.getRealValue().getObjectReturnedUsingReflection();
                    // with generics of unknown type, the real object must stay in sync with the content
                    var genericValueTypes = ClassUtil.extractGenericsClasses(stackValue.getRealValue().getGenericValueType());
                    var hasObjectType = genericValueTypes.stream().anyMatch(type -> {
                        var stackValueGenericIxnevioType = IxnevioType.getIxnevioType(type);
                        return stackValueGenericIxnevioType == UNKNOWN;
                    });
                    if (hasObjectType) {

                        // size is the real collection or map size and size2 is the number of
                        // recorded object/value pairs. For example, 3 content values against a
                        // real list of 2 fails.
                        int size;
                        int size2;
                        if (realObject instanceof Collection<?> collectionObject) {
                            size = collectionObject.size();
                            size2 = collectionContent.getItemObjectValuePairList().size();
                        } else {
                            // Any real object that is not a Collection is handled as a Map and
                            // compared with the map pair list.
                            var mapObject = (Map<?, ?>) realObject;
                            size = mapObject.size();
                            size2 = collectionContent.getItemObjectValuePairForMapList().size();
                        }
                        if (collectionContent.getValues().size() != size || collectionContent.getValues().size() != size2) {
                            // Clearing the stale real object forces a rebuild from content on a
                            // later check.
                            stackValue.getRealValue().changeObjectReturnedUsingReflection(null);
                            return false;
                        }
                    }
                }
            }
            return parameters.stream().allMatch(methodParameter -> {
                var realValue = methodParameter.getParserStackValue().getRealValue();
                // Without a value type the kind cannot be classified, so the parameter fails.
                if (realValue == null || realValue.getValueType() == null) {
                    return false;
                }
                // The kind comes from the parameter's declared value type, not from its content.
                var genericIxnevioType = IxnevioType.getIxnevioType(realValue.getValueType());
                if (genericIxnevioType == OBJECT || genericIxnevioType == UNKNOWN) {
                    return realValue.getObjectReturnedUsingReflection() != null && realValue.isFilledForReflection();
                }
                return realValue.isFilledForReflection();
            });
        }
        return parameters.stream().allMatch(methodParameter -> methodParameter.getParserStackValue().getRealValue() != null &&
                methodParameter.getParserStackValue().getRealValue().isFilledForReflection());
    }

    /**
     * Maps are skipped. Other collection types get their default implementation built through a
     * public no-arg constructor, then filled item by item. Each item reuses its existing real
     * object, or is converted and then recorded both on the item and as a new pair. If any item
     * fails to convert, the method returns and the collection Value gets no real object, though
     * items converted so far keep theirs.
     */
    static void attemptToConstructCollectionObjectFromContent(Value value) {
        if (TypeUtil.isMap(value.getValueType())) {
            return;
        }
        var defaultImplementationType = TypeUtil.getDefaultImplementation(value.getValueType());
        if (defaultImplementationType == null || !hasDefaultConstructor(defaultImplementationType)) {
            return;
        }
        // An empty parameter list and a null target class limit the search to public constructors.
        var collectionObject = callRealConstructor(defaultImplementationType, new ArrayList<>(), null);
        if (collectionObject instanceof Collection collection) {
            // Content wins over suggested content; both are cast to CollectionContent.
            CollectionContent collectionContent = value.getContent() == null ? (CollectionContent) value.getSuggestedContent() : (CollectionContent) value.getContent();
            if (collectionContent == null) {
                return;
            }
            List<Value> values = collectionContent.getValues();
            List<ObjectValuePair> itemObjectValuePairList = collectionContent.getItemObjectValuePairList();
            for (Value v : values) {
                if (v.getObjectReturnedUsingReflection() != null) {
                    collection.add(v.getObjectReturnedUsingReflection());
                } else {
                    Object obj = ValueObjectConversionUtil.convertValueToObject(v, true);
                    if (obj != null) {
                        v.changeObjectReturnedUsingReflection(obj);
                        collection.add(obj);
                        // Pairs are added only for newly converted items, not for items that
                        // already had a real object.
                        itemObjectValuePairList.add(new ObjectValuePair(obj, v));
                    } else {
                        return;
                    }
                }
            }
            value.changeObjectReturnedUsingReflection(collection);
        }
    }

    /**
     * True for an empty list; every entry needs a non-null Value that is filled for reflection.
     */
    public static boolean allParametersFilledForConstructor(List<ParameterExercised> parameters) {
        return parameters.stream().allMatch(methodParameter -> methodParameter.getValue() != null && methodParameter.getValue().isFilledForReflection());
    }

    /**
     * Same rule as above, on bare Values; a null entry fails the whole check.
     */
    public static boolean allParametersFilledFor2ndCallReflection(List<Value> parameters) {
        return parameters.stream().allMatch(value -> value != null && value.isFilledForReflection());
    }

    /**
     * The receiver's real value must be non-null, since its value type becomes the class name. On
     * success, pairs gathered from the call are used to sync both the receiver's and the return
     * Value's collection content with the real objects.
     */
    public static boolean makeCallToRealMethod(StackValue stackValue, String methodName, List<MethodParameter> parameters, Value valueExpectedToBeReturned, String targetClassName) {
        List<Value> parameterValues = parameters.stream().map(methodParameter -> methodParameter.getParserStackValue().getRealValue()).toList();
        List<ObjectValuePair> parameterObjectValuePairList = new ArrayList<>();
        boolean callSucceeded = callRealMethod(stackValue.getRealValue().getValueType(), stackValue.getRealValue(), methodName, parameterValues, valueExpectedToBeReturned,
                parameterObjectValuePairList, targetClassName);
        if (callSucceeded) {
            ValueObjectConversionUtil.synchronizeContentForCollection(stackValue.getRealValue(), parameterObjectValuePairList);
            ValueObjectConversionUtil.synchronizeContentForCollection(valueExpectedToBeReturned, parameterObjectValuePairList);
        }
        return callSucceeded;
    }

    /**
     * Before the static call, the real Value of each parameter is changed in place. When the stack
     * slot's class type is a basic primitive, that type replaces the Value's type, so parameter
     * classes are resolved from it. Integer-conversion handling is then applied.
     */
    public static CreateExpressionForStaticCallResult makeCallToRealStaticMethod(String className, String methodName, List<MethodParameter> parameters,
                                                                                 Value valueExpectedToBeReturned) {
        List<Value> parameterValues = parameters.stream().map(methodParameter -> {
            var realValue = methodParameter.getParserStackValue().getRealValue();
            if (TypeUtil.isBasicPrimitiveType(methodParameter.getParserStackValue().getClassType())) {
                realValue.setValueType(methodParameter.getParserStackValue().getClassType());
            }
            InstructionHandlerUtil.treatIntegerConversionReturnedValue(realValue);
            return methodParameter.getParserStackValue().getRealValue();
        }).toList();
        return callRealStaticMethod(className, methodName, parameterValues, valueExpectedToBeReturned);
    }

    /**
     * Reads a field reflectively and stores it in the expected return Value. An OBJECT result has
     * its suggested content cleared and is reported as failure, so only non-object results count.
     */
    public static boolean getField(String className, String fieldName, Object object, Value valueExpectedToBeReturned) {

        MethodInvokerResult methodInvokerResult = getRealField(className, fieldName, object);

        if (!methodInvokerResult.isHadSuccess()) {
            log.warn("Error getting class {}, static field: {}", className, fieldName);
            return false;
        }
        ValueObjectConversionUtil.setReturnValueContentBasedOnRealMethodCall(className, null, fieldName, null, methodInvokerResult.getMethodInvokerReturn(), valueExpectedToBeReturned, null);
        if (valueExpectedToBeReturned.getIxnevioType() == OBJECT) {
            valueExpectedToBeReturned.setSuggestedContent(null);
            return false;
        }
        return true;
    }

    /**
     * Static variant: a null object is passed to the field read, and a result of any kind is
     * accepted.
     */
    public static boolean getStaticField(String className, String staticFieldName, Value valueExpectedToBeReturned) {

        MethodInvokerResult methodInvokerResult = getRealField(className, staticFieldName, null);

        if (!methodInvokerResult.isHadSuccess()) {
            log.warn("Error getting class {}, static field: {}", className, staticFieldName);
            return false;
        }
        ValueObjectConversionUtil.setReturnValueContentBasedOnRealMethodCall(className, null, staticFieldName, null, methodInvokerResult.getMethodInvokerReturn(), valueExpectedToBeReturned, null);
        return true;
    }

    /**
     * Takes the target class and the argument Values from the new-instance content, then defers to
     * callRealConstructor.
     */
    public static Object makeCallToRealConstructor(NewInstanceContent newInstanceContent, String targetClassName) {
        String className = newInstanceContent.getTarget();
        List<Value> parameters = newInstanceContent.getParameters().stream().map(ParameterExercised::getValue).toList();
        return callRealConstructor(className, parameters, targetClassName);
    }

    /**
     * Same as above, but with the class name and exercised parameters given directly.
     */
    public static Object makeCallToRealConstructor(String className, List<ParameterExercised> parameterExercisedList, String targetClassName) {
        List<Value> parameters = parameterExercisedList.stream().map(ParameterExercised::getValue).toList();
        return callRealConstructor(className, parameters, targetClassName);
    }

    /**
     * True only when the class loads and has a public no-arg constructor. Package-private
     * constructors are not considered here, and any Exception gives false.
     */
    public static boolean hasDefaultConstructor(String className) {

        Class<?>[] parameterTypes = new Class[0];

        try {
            Class<?> clazz = ExecutionContextHolder.get().getClassLoader().loadClass(className);
            Constructor<?> constructor = findMatchingConstructor(clazz, parameterTypes, false);

            if (constructor == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A matching constructor is looked up, including package-private ones when both classes share
     * a package. Access is then granted only if they share a package or the class is public.
     */
    public static boolean hasConstructorWithAccess(String className, List<Value> parameters, String targetClassName) {

        boolean hasSamePackage = ClassUtil.hasSamePackage(className, targetClassName);

        Class<?>[] parameterTypes = getParametersTypes(parameters);

        try {
            Class<?> clazz = ExecutionContextHolder.get().getClassLoader().loadClass(className);
            Constructor<?> constructor = findMatchingConstructor(clazz, parameterTypes, hasSamePackage);

            if (constructor == null) {
                return false;
            }
            return (hasSamePackage || ClassUtil.isPublicClass(className));
        } catch (Throwable e) {
            log.warn("Could not get check constructor for class {} - {}", className, e.getMessage());
            return false;
        }
    }

    /**
     * Returns null on refusal or failure rather than throwing. The two listed classes are never
     * built, and every argument must be filled for reflection. The constructor is made accessible,
     * so a package-private match also works when the packages are the same. Any Throwable,
     * including one thrown inside the constructor, is logged and gives null.
     */
    public static Object callRealConstructor(String className, List<Value> parameters, String targetClassName) {
        // A null target class means only public constructors are searched.
        boolean needCheckPackageConstructor = targetClassName != null && ClassUtil.hasSamePackage(className, targetClassName);

        if (Z3ContextManager.class.getTypeName().equals(className) || JarExtractor.class.getTypeName().equals(className)) {
            return null;
        }
        if (!parameters.stream().allMatch(Value::isFilledForReflection)) {
            return null;
        }
        Class<?>[] parameterTypes = getParametersTypes(parameters);

        try {
            Class<?> clazz = ExecutionContextHolder.get().getClassLoader().loadClass(className);

            Constructor<?> constructor = findMatchingConstructor(clazz, parameterTypes, needCheckPackageConstructor);

            if (constructor == null) {
                return null;
            }
            Object[] args = getArgsValues(parameters);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (Throwable e) {
            log.warn("Could not execute class {} - {}", className, e.getMessage());
            return null;
        }
    }

    /**
     * Public constructors are searched first. Only if none match, and package access is allowed,
     * declared ones that are neither private nor public nor synthetic-access are tried. Both
     * package-private and protected constructors pass that filter.
     */
    static Constructor<?> findMatchingConstructor(Class<?> clazz, Class<?>[] parameterTypes, boolean needCheckPackageConstructor) {
        List<Constructor<?>> constructors = Arrays.stream(clazz.getConstructors()).toList();
        Constructor<?> constructor = findMatchConstructorFromList(constructors, parameterTypes);
        if (constructor != null) {
            return constructor;
        }
        if (!needCheckPackageConstructor) {
            return null;
        }
        var allConstructors = clazz.getDeclaredConstructors();
        var ppConstructors = Arrays.stream(allConstructors)
                .filter(c -> !Modifier.isPrivate(c.getModifiers()) && !Modifier.isPublic(c.getModifiers()) && !MethodUtil.isSyntheticAccess(c.getModifiers()))
                .toList();

        return findMatchConstructorFromList(ppConstructors, parameterTypes);
    }

    /**
     * Returns the first constructor with the same arity whose parameter types each accept the
     * given type. A null given type acts as a wildcard. For example, an ArrayList argument matches
     * a List parameter if ClassUtil reports ArrayList as inheriting from List. Order follows the
     * reflection array, which the JDK leaves unspecified.
     */
    static Constructor<?> findMatchConstructorFromList(List<Constructor<?>> constructors, Class<?>[] parameterTypes) {
        int paramSize = parameterTypes.length;
        for (Constructor<?> constructor : constructors) {
            Class<?>[] cParamTypes = constructor.getParameterTypes();
            if (cParamTypes.length != paramSize) {
                continue;
            }
            boolean bMatch = true;
            int pos = 0;
            for (Class<?> c : cParamTypes) {
                Class<?> parameterType = parameterTypes[pos++];
                var typeName = parameterType == null ? null : parameterType.getTypeName();
                if (parameterType != null && !ClassUtil.isSecondClassInheritsFromFirstOrSame(c.getTypeName(), typeName)) {
                    bMatch = false;
                    break;
                }
            }
            if (bMatch) {
                return constructor;
            }
        }
        return null;
    }

    /**
     * Calls without touching the expected return Value. clone() on an array with no arguments is
     * handled directly. A null object means a static call, so the class is resolved from the name;
     * otherwise only the object is passed. Any Throwable becomes an unsuccessful result.
     */
    public static MethodInvokerResult callRealMethodWithoutSettingContent(String className, Object object, String methodName, List<Value> parameterValues) {
        try {
            if (TypeUtil.isArray(className) && "clone".equals(methodName) && parameterValues.isEmpty()) {
                Object returnObject = ValueObjectConversionUtil.processArrayClone(className, object);
                if (returnObject != null) {
                    return new MethodInvokerResult(returnObject, true);
                }
                return new MethodInvokerResult(null, false);
            }
            log.debug("Before calling {}.{} ", className, methodName);
            Class<?> clazz = null;
            if (object == null) {
                clazz = TypeUtil.getClassByValueType(className);
            }
            return callMethodInvoker(clazz, object, methodName, parameterValues);
        } catch (Throwable e) {
            log.warn("Could not execute class {}, method: {} - {}", className, methodName, e.getMessage());
            return new MethodInvokerResult(null, false);
        }
    }

    /**
     * Array arguments are converted a second time before the call. After a successful call,
     * updateParameterValuesIfChanged compares the post-call arguments with that second conversion.
     */
    static MethodInvokerResult callMethodInvoker(Class<?> clazz, Object obj, String methodName, List<Value> parameters) {

        Class<?>[] parametersTypes = getParametersTypes(parameters);

        Object[] argsValues = getArgsValues(parameters);
        Object[] argsValuesCopy = null;

        boolean bAnyArgsSubjectToChange = anyArgsSubjectToChange(parameters);

        if (bAnyArgsSubjectToChange) {
            argsValuesCopy = getArgsValues(parameters);
        }
        var methodInvoker = new MethodInvoker();
        // The invocation runs with a time limit.
        var result = methodInvoker.invokeWithTimeOut(clazz, obj, methodName, parametersTypes, argsValues);

        // Pairing and array write-back happen only after a successful result.
        if (result != null && result.isHadSuccess()) {
            List<ObjectValuePair> parameterObjectValuePairList = new ArrayList<>();

            addParameterObjectValuePairList(parameters, argsValues, parameterObjectValuePairList, result);

            if (bAnyArgsSubjectToChange) {
                updateParameterValuesIfChanged(parameters, parametersTypes, argsValues, argsValuesCopy);
            }
        }
        return result;
    }

    /**
     * Pairs each non-null argument object with its Value, in order; null arguments are skipped,
     * but the index still advances. With no parameters, the result's pair list is left as
     * MethodInvoker set it.
     */
    static void addParameterObjectValuePairList(List<Value> parameters, Object[] argsValues, List<ObjectValuePair> parameterObjectValuePairList, MethodInvokerResult result) {
        if (!parameters.isEmpty()) {
            int count = 0;
            for (Value parameter : parameters) {
                Object object = argsValues[count++];
                if (object != null) {
                    addObjectValueToPairList(object, parameter, parameterObjectValuePairList);
                }
            }
            result.setParameterObjectValuePairList(parameterObjectValuePairList);
        }
    }

    /**
     * Recursive for collections: the i-th element in iteration order is paired with the i-th
     * content value, so the suggested content must be a CollectionContent with at least as many
     * values as the real collection has. Maps and empty collections get only the top-level pair.
     */
    static void addObjectValueToPairList(Object object, Value parameter, List<ObjectValuePair> parameterObjectValuePairList) {
        var pair = new ObjectValuePair(object, parameter);
        parameterObjectValuePairList.add(pair);
        if (parameter.getIxnevioType() != COLLECTION) {
            return;
        }
        List<Value> values = ((CollectionContent) parameter.getSuggestedContent()).getValues();
        if (object instanceof Collection<?> realCollection) {
            if (realCollection.isEmpty()) {
                return;
            }
            int count = 0;
            for (Object obj : realCollection) {
                addObjectValueToPairList(obj, values.get(count++), parameterObjectValuePairList);
            }
        }
    }

    /**
     * Flow: refuse Date.toString, convert the receiver, invoke, reject unusable results, and then
     * (unless VOID) copy the call's pairs into the caller's list and write the result into the
     * expected return Value.
     */
    public static boolean callRealMethod(String className, Value localVariableValue, String methodName, List<Value> parameterValues, Value valueExpectedToBeReturned,
                                         List<ObjectValuePair> parameterObjectValuePairList, String targetClassName) {

        if (isDateToString(className, methodName)) {
            log.debug("Date toString was called");
            return false;
        }

        Object instanceObject = null;
        if (localVariableValue != null) {
            instanceObject = ValueObjectConversionUtil.convertValueToObjectCatchingException(localVariableValue);
            // A receiver that cannot be converted fails without any call being made.
            if (instanceObject == null) {
                return false;
            }
        }
        MethodInvokerResult methodInvokerResult = callRealMethodWithoutSettingContent(className, instanceObject, methodName, parameterValues);

        if (!methodInvokerResult.isHadSuccess()) {
            log.warn("Error calling class {}, method: {}", className, methodName);
            if (localVariableValue != null) {
                // The receiver's cached real object is dropped after a failed call, so it is
                // rebuilt next time.
                localVariableValue.changeObjectReturnedUsingReflection(null);
            }
            return false;
        }

        if (isNotValidReturnFromReflectionCall(className, methodName, parameterValues, targetClassName, methodInvokerResult)) {
            return false;
        }

        // VOID returns before pairs are copied, so the caller's pair list stays empty for void
        // calls.
        if (valueExpectedToBeReturned.getIxnevioType() == VOID) {
            return true;
        }

        if (methodInvokerResult.getParameterObjectValuePairList() != null) {
            parameterObjectValuePairList.addAll(methodInvokerResult.getParameterObjectValuePairList());
        }
        ValueObjectConversionUtil.setReturnValueContentBasedOnRealMethodCall(className, localVariableValue, methodName, parameterValues, methodInvokerResult.getMethodInvokerReturn(),
                valueExpectedToBeReturned, null);

        return true;
    }

    /**
     * A result is unusable when it is a default Object-style toString or Date.toString, or a Class
     * object for a non-public class outside the target's package.
     */
    public static boolean isNotValidReturnFromReflectionCall(String className, String methodName, List<Value> parameterValues, String targetClassName, MethodInvokerResult methodInvokerResult) {
        if (isGenericToString(className, methodName, parameterValues, methodInvokerResult)) {
            log.warn("Generic toString was called on class {}", className);
            return true;
        }
        if (isClassTypePackageWithDifferentPackageFromTarget(targetClassName, methodInvokerResult)) {
            log.warn("Class returned is package-protected and has different package from target {}", methodInvokerResult.getMethodInvokerReturn());
            return true;
        }
        return false;
    }

    /**
     * Applies only when the call returned a Class. For example, a package-private class in a.b
     * returned for target c.d.Y is rejected.
     */
    static boolean isClassTypePackageWithDifferentPackageFromTarget(String targetClassName, MethodInvokerResult methodInvokerResult) {
        var methodInvokerReturn = methodInvokerResult.getMethodInvokerReturn();
        if (methodInvokerReturn instanceof Class<?> clazz) {
            String typeName = clazz.getTypeName();
            return !ClassUtil.isPublicClass(typeName) && !ClassUtil.hasSamePackage(typeName, targetClassName);
        }
        return false;
    }

    /**
     * Each type comes from the Value's type name; an unresolved name may give a null entry, which
     * constructor matching treats as a wildcard.
     */
    static Class<?>[] getParametersTypes(List<Value> parameters) {
        if (parameters.isEmpty()) {
            return new Class[0];
        }
        return parameters.stream().map(p -> {
            String valueType = p.getValueType();
            return TypeUtil.getClassByValueType(valueType);
        }).toArray(Class<?>[]::new);
    }

    /**
     * One converted object per Value, in parameter order; an empty list gives an empty array.
     */
    static Object[] getArgsValues(List<Value> parameters) {

        if (parameters.isEmpty()) {
            return new Object[0];
        }

        return parameters.stream().map(v -> ValueObjectConversionUtil.convertValueToObject(v, false)).toArray();
    }

    /**
     * Only ARRAY Values are treated as changeable by the callee.
     */
    static boolean anyArgsSubjectToChange(List<Value> parameters) {
        return parameters.stream().anyMatch(p -> p.getIxnevioType() == ARRAY);
    }

    /**
     * Writes back only array parameters whose contents differ between the post-call arguments and
     * the second conversion.
     */
    static void updateParameterValuesIfChanged(List<Value> parameters, Class<?>[] parametersTypes, Object[] argsValues, Object[] argsValuesCopy) {
        int size = parameters.size();
        for (int i = 0; i < size; i++) {
            var parameterValue = parameters.get(i);
            if (parameterValue.getIxnevioType() != ARRAY || !valueChanged(parametersTypes[i], argsValues[i], argsValuesCopy[i])) {
                continue;
            }
            Object parameterObject = argsValues[i];
            updateValue(parameterValue, parameterObject);
        }
    }

    /**
     * Compares element by element with Objects.equals; for example [1,2] against [1,3] is a
     * change. A non-array type, a null argument or any exception counts as no change.
     */
    static boolean valueChanged(Class<?> type, Object value, Object valueOrig) {
        try {
            var array = convertToObjectArray(type, value);
            var arrayOrig = convertToObjectArray(type, valueOrig);

            if (array == null || arrayOrig == null) {
                return false;
            }

            if (array.length != arrayOrig.length) {
                return true;
            }
            for (int i = 0; i < array.length; i++) {
                if (!Objects.equals(array[i], arrayOrig[i])) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Array.get boxes primitive elements, so int[] and Integer[] compare alike.
     */
    static Object[] convertToObjectArray(Class<?> type, Object value) {
        if (!type.isArray()) {
            return null;
        }
        int len = Array.getLength(value);
        Object[] objects = new Object[len];
        for (int i = 0; i < len; i++) {
            objects[i] = Array.get(value, i);
        }
        return objects;
    }

    /**
     * The array Value's suggested content is replaced with new content rebuilt from the post-call
     * array.
     */
    static void updateValue(Value parameterValue, Object parameterObject) {
        Map<Integer, Value> newValues = ValueObjectConversionUtil.createMapValueForArrayBasicType(parameterObject, parameterValue.getUuid());
        parameterValue.setSuggestedContent(new ArrayContent(newValues));
    }

    static boolean isDateToString(String className, String methodName) {
        return ("java.util.Date".equals(className) && "toString".equals(methodName));
    }

    /**
     * Date.toString with no arguments is always flagged. Otherwise a no-argument toString is
     * flagged when its result contains "java.lang.Object@" followed by a hash.
     */
    static boolean isGenericToString(String className, String methodName, List<Value> parameterValues, MethodInvokerResult methodInvokerResult) {
        Object methodInvokerReturn = methodInvokerResult.getMethodInvokerReturn();
        return "toString".equals(methodName) && parameterValues.isEmpty() && ("java.util.Date".equals(className) || methodInvokerReturn != null && methodInvokerReturn.toString()
                .contains(STR_OBJECT_CLASS_TO_STRING));
    }

    /**
     * Flags String.valueOf results that carry an Object default toString.
     */
    static boolean isStringValueOfForObjectClass(String className, String methodName, MethodInvokerResult methodInvokerResult) {
        Object methodInvokerReturn = methodInvokerResult.getMethodInvokerReturn();
        return (TypeUtil.isString(className) && "valueOf".equals(methodName) && methodInvokerReturn != null && methodInvokerReturn.toString().contains(STR_OBJECT_CLASS_TO_STRING));
    }

    /**
     * Unlike the instance path, a null return is a failure here unless the return is VOID. The
     * result object is passed into content setting so that it can be filled there.
     */
    public static CreateExpressionForStaticCallResult callRealStaticMethod(String className, String methodName, List<Value> parameterValues, Value valueExpectedToBeReturned) {
        MethodInvokerResult methodInvokerResult = callRealMethodWithoutSettingContent(className, null, methodName, parameterValues);
        if (!methodInvokerResult.isHadSuccess()) {
            log.warn("Error calling class {}, method: {}", className, methodName);
            return new CreateExpressionForStaticCallResult(false);
        }
        if (valueExpectedToBeReturned.getIxnevioType() == VOID) {
            return new CreateExpressionForStaticCallResult(true);
        }
        if (methodInvokerResult.getMethodInvokerReturn() == null) {
            return new CreateExpressionForStaticCallResult(false);
        }
        if (isStringValueOfForObjectClass(className, methodName, methodInvokerResult)) {
            log.warn("String.ValueOf was called and returned {} ", methodInvokerResult.getMethodInvokerReturn());
            return new CreateExpressionForStaticCallResult(false);
        }
        // isHadSuccess is true at this point, since failures returned above.
        CreateExpressionForStaticCallResult createExpressionForStaticCallResult = new CreateExpressionForStaticCallResult(methodInvokerResult.isHadSuccess());
        ValueObjectConversionUtil.setReturnValueContentBasedOnRealMethodCall(className, null, methodName, parameterValues, methodInvokerResult.getMethodInvokerReturn(),
                valueExpectedToBeReturned, createExpressionForStaticCallResult);

        return createExpressionForStaticCallResult;
    }

    /**
     * The field is loaded from the context class loader and made accessible. Private fields are
     * still refused, and so are fields inherited from a superclass, since getDeclaredField does
     * not see them. A null object suits only static fields; otherwise the read throws, which is
     * logged and reported as failure.
     */
    public static MethodInvokerResult getRealField(String className, String fieldName, Object object) {

        try {
            Class<?> clazz = ExecutionContextHolder.get().getClassLoader().loadClass(className);
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);

            if (!Modifier.isPrivate(f.getModifiers())) {
                return new MethodInvokerResult(f.get(object), true);
            }
        } catch (Throwable ex) {
            log.warn("{} occurred while getting the clazz {} - static field {} message {}", ex.getClass().getSimpleName(), className, fieldName, ex.getMessage());
        }
        return new MethodInvokerResult(null, false);
    }

    /**
     * Trial run of a constructor or method with simple default arguments derived from the
     * metadata. A constructor is matched and run with the package rule. Anything else is invoked
     * with a null receiver. Character-expression types and Z3ContextManager are refused, and any
     * Exception gives false.
     */
    public static boolean testConstructFunctionWithReflection(String className, MethodMetadata metadata, String targetClassName) {
        boolean isConstructor = "<init>".equals(metadata.getName());
        boolean needCheckPackageConstructor = targetClassName != null && ClassUtil.hasSamePackage(className, targetClassName);

        if (CharExprManager.isCharExprType(className) || Z3ContextManager.class.getTypeName().equals(className)) {
            return false;
        }

        try {
            var classWrapper = ClassWrapperCache.getInstance().getClassWrapper(className);
            Class<?> clazz = classWrapper.getReferenceClass();

            var methodInvoker = new MethodInvoker();

            Class<?>[] parameterTypes = methodInvoker.getParametersTypesFromMethodMetadata(metadata);

            Object[] args = ReflectionValueFillerUtil.fillSimpleDefaultValuesForReflection(parameterTypes);

            if (isConstructor) {
                Constructor<?> constructor = findMatchingConstructor(clazz, parameterTypes, needCheckPackageConstructor);

                if (constructor == null) {
                    return false;
                }
                constructor.setAccessible(true);
                constructor.newInstance(args);
                return true;
            }

            //call method
            MethodInvokerResult methodInvokerResult = methodInvoker.invoke(clazz, null, metadata.getName(), parameterTypes, args);

            // A failed trial invocation reports false; only a clean run reports true.
            if (!methodInvokerResult.isHadSuccess()) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException ex) {
            log.warn("IllegalArgumentException: please check type mismatch when test constructors with reflection");
            return false;
        } catch (Exception ex) {
            return false;
        }
    }
}
