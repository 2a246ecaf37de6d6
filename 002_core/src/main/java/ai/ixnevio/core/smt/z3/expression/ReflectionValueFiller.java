/*
 * Runs calls observed during analysis for real through Java reflection and writes the concrete
 * outcome back into the analysis Values. The capability checks run first: they decide from the
 * receiver, parameter and return Values whether a call may be executed. The filling entry points
 * then turn a receiver Value into a live object with resolveValueObject, call invokeMethod (a null
 * target means a static call), and hand the raw result to fillValueFromResult. fillValueFromResult
 * sets the Value's type tag, its content or suggested content, and the raw object, using helpers
 * that expand arrays, collections and maps into element Values. The only instance state is the
 * class loader; the helper utilities are built fresh on each call, and testReflectiveCall
 * separately probes whether a method or constructor can be invoked with default arguments.
 */
package ai.ixnevio.core.smt.z3.expression;

import static ai.ixnevio.core.extractor.input.value.IxnevioType.ARRAY;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.BASIC;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.COLLECTION;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.ENUM;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.NULL;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.OBJECT;
import static ai.ixnevio.core.extractor.input.value.IxnevioType.UNKNOWN;

import ai.ixnevio.core.common.reflection.InvocationResult;
import ai.ixnevio.core.common.reflection.ReflectionInvoker;
import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.SuggestedValueFiller;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;
import ai.ixnevio.core.extractor.input.value.content.IteratorContent;
import ai.ixnevio.core.extractor.input.value.content.MethodReturnContentFromValue;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.ObjectContent;
import ai.ixnevio.core.extractor.input.value.content.OptionalContent;
import ai.ixnevio.core.extractor.input.value.content.PairContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticFieldReturnContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.parser.asm.Parameter2;
import ai.ixnevio.core.parser.asm.analyzer.stack.frame.value.StackValue;
import ai.ixnevio.core.parser.asm.instruction.util.InstructionHandlerUtil;
import ai.ixnevio.core.parser.asm.metadata.ParserMethodMetadata;
import ai.ixnevio.core.smt.z3.Z3Solver;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service responsible for reflection-based value filling of IXNEVIO Values.
 * 
 * This service encapsulates all methods related to using Java reflection
 * to resolve and fill Value objects with actual runtime values.
 */
public class ReflectionValueFiller {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReflectionValueFiller.class);

    /**
     * Every class lookup, helper utility and reflective call here goes through this loader. It is
     * the only instance state, so one filler can serve any number of calls.
     */
    private final ClassLoader classLoader;

    public ReflectionValueFiller(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    // ========== Reflection Capability Checks ==========

    /**
     * Checks if a Value can be filled using reflection.
     * This is a basic check for reflection friendliness without looking at method call context.
     *
     * @param objectStackValue The object on which the method is called
     * @param parameters The method parameters
     * @param returnedStackValue The return value
     * @return true if all involved types are reflection-friendly
     */
    public boolean isReflectionFriendly(StackValue objectStackValue, List<Parameter2> parameters, Value returnedStackValue) {
        // These helpers are built per call and bound to the same loader; they are not cached
        // between calls.
        FunctionsToSkipUtil functionsToSkipUtil = new FunctionsToSkipUtil(classLoader);
        TypeUtil typeUtil = new TypeUtil(classLoader);
        // A receiver is optional. When there is one, its Value must be tagged OBJECT, BASIC, ENUM
        // or UNKNOWN; any other tag, such as COLLECTION, ARRAY or NULL, or a missing Value,
        // rejects the call straight away.
        if (Objects.nonNull(objectStackValue)) {
            var objectValue = objectStackValue.getValue();
            if (Objects.isNull(objectValue) ||
                    !List.of(OBJECT, BASIC, ENUM, UNKNOWN).contains(objectValue.getIxnevioType())) {
                return false;
            }
            // A receiver that cannot be turned into a live object is rejected unless it is flagged
            // for a second reflection check. BASIC and ENUM receivers pass even without a resolved
            // object.
            if (Objects.isNull(resolveValueObject(objectValue)) && !objectValue.isNeedReflectionSecondCheck()
                    && objectValue.getIxnevioType() != BASIC && objectValue.getIxnevioType() != ENUM)
                return false;
        }
        // Because && binds tighter than ||, these are three independent return-side vetoes: a
        // collection whose generic element type is not basic, an array whose type is not a basic
        // array, or an UNKNOWN type that isn't a non-instrumentable class.
        if (returnedStackValue.getIxnevioType() == COLLECTION && !TypeUtil.isBasicType(returnedStackValue.getGenericValueType()) ||
                returnedStackValue.getIxnevioType() == ARRAY && !TypeUtil.isArrayBasicType(returnedStackValue.getValueType())
                        || returnedStackValue.getIxnevioType() == IxnevioType.UNKNOWN && !functionsToSkipUtil.isNonInstrumentableClass(returnedStackValue.getValueType())) {
            return false;
        }
        // Each parameter needs a Value whose type is basic, a basic array or an enum. An empty
        // parameter list passes, because allMatch on an empty stream is true.
        return parameters.stream().allMatch(parameter -> {
            Value value = parameter.getParserStackValue().getValue();
            return value != null && (TypeUtil.isBasicType(value.getValueType()) ||
                    TypeUtil.isArrayBasicType(value.getValueType()) || typeUtil.isEnum(value.getValueType()));
        });
    }

    /**
     * Checks if a Value can be filled using reflection.
     * Also verifies that the object and the parameters have been filled for reflection.
     *
     * @param stackValue The StackValue to check
     * @return true if the value can be reflected upon
     */
    public boolean canUseReflection(StackValue stackValue, List<Parameter2> parameters, Value returned) {
        // If there's an object value, check if it's filled for reflection
        if (stackValue != null && (stackValue.getValue() == null || !stackValue.getValue().isFilledForReflection()))
            return false;

        // Collections cannot be handled by reflection if the type (object, interface..) could not be determined
        // or if the collection element type is not a basic type or simple type
        return hasSimpleElementType(returned) && isCollectionCompatible(stackValue, parameters);
    }

    /** Check if collection already has a specific type OR we know the exact object */
    private boolean hasSimpleElementType(Value returned) {
        // For a collection return, the element type must be known and simple. Returns that are
        // neither collections nor arrays always pass this check.
        if (returned.getIxnevioType() == IxnevioType.COLLECTION) {
            if (returned.getGenericValueType() == null)
                return false; // If null, we know nothing about the content of this collection
            // Maps are routed to the key/value check, because both their key type and their value
            // type must be simple.
            if (new TypeUtil(classLoader).isMap(returned.getValueType())) {
                return hasSimpleMapKeyValue(returned);
            }
            // Only the raw class part of the generic element type is classified, so an element
            // type with its own type arguments is judged by its outer class alone.
            ImmutablePair<String, List<String>> classAndGeneric = ClassUtil.extractClassAndGeneric(returned.getGenericValueType());
            IxnevioType genericValueType = IxnevioType.getIxnevioType(classLoader, classAndGeneric.getLeft());
            return genericValueType == IxnevioType.BASIC || genericValueType == IxnevioType.ENUM;
        }
        if (returned.getIxnevioType() == IxnevioType.ARRAY) {
            // The array's element type, as given by TypeUtil.arrayType, must classify as BASIC or
            // ENUM. An array of objects therefore fails this check.
            String array = TypeUtil.arrayType(returned.getValueType());
            IxnevioType returnedExerciseType = IxnevioType.getIxnevioType(classLoader, array);
            return returnedExerciseType == IxnevioType.BASIC || returnedExerciseType == IxnevioType.ENUM;
        }
        return true;
    }

    /** Checks if a Map's key and value generic types are simple (BASIC or ENUM) */
    private boolean hasSimpleMapKeyValue(Value returned) {
        // When no key/value pair can be extracted from the generic string, nothing is known about
        // the entries, so the map counts as not simple.
        ImmutablePair<String, String> keyValPair = ClassUtil.extractMapKeyValuePairFromGenericValue(returned.getGenericValueType());
        if (keyValPair == null) {
            return false;
        }
        // Both sides must pass. For example, Map<String,Integer> passes, while
        // Map<String,SomeBean> fails because the value side classifies as OBJECT.
        IxnevioType keyType = IxnevioType.getIxnevioType(classLoader, keyValPair.getLeft());
        IxnevioType valueType = IxnevioType.getIxnevioType(classLoader, keyValPair.getRight());
        boolean isBasicOrEnumKey = keyType == IxnevioType.BASIC || keyType == IxnevioType.ENUM;
        boolean isBasicOrEnumValue = valueType == IxnevioType.BASIC || valueType == IxnevioType.ENUM;
        return isBasicOrEnumKey && isBasicOrEnumValue;
    }

    /**
     * Collection receivers get a stricter rule than other receivers: their parameters must have
     * known, non-OBJECT, non-UNKNOWN types. Other receivers only need every parameter to be
     * filled.
     */
    private boolean isCollectionCompatible(StackValue stackValue, List<Parameter2> parameters) {
        // If the object is a collection, its content must be a simple type OR we know the exact object
        if (stackValue != null && stackValue.getValue() != null && stackValue.getValue().getIxnevioType() == IxnevioType.COLLECTION) {
            // An unknown (null) element type on the receiver collection does not reject by itself.
            // Only a known element type that classifies as OBJECT or UNKNOWN does.
            if (stackValue.getValue().getGenericValueType() != null) {
                IxnevioType genericValueType = IxnevioType.getIxnevioType(classLoader, stackValue.getValue().getGenericValueType());
                if (genericValueType == OBJECT || genericValueType == UNKNOWN)
                    return false;
            }
            // Each parameter's value type must be present and must classify as neither OBJECT nor
            // UNKNOWN. The value must also already be filled for reflection.
            return parameters.stream().allMatch(p ->
                    p.getParserStackValue().getValue() != null
                            && p.getParserStackValue().getValue().getValueType() != null
                            && IxnevioType.getIxnevioType(classLoader, p.getParserStackValue().getValue().getValueType()) != OBJECT
                            && IxnevioType.getIxnevioType(classLoader, p.getParserStackValue().getValue().getValueType()) != UNKNOWN
                            && p.getParserStackValue().getValue().isFilledForReflection());
        }
        // For non-collection receivers, and for static calls where stackValue is null, the only
        // demand is that each parameter Value exists and is filled.
        return parameters.stream().allMatch(p -> p.getParserStackValue().getValue() != null &&  p.getParserStackValue().getValue().isFilledForReflection());
    }

    // ========== Value Filling Checks ==========

    public boolean allParametersFilled(List<ParameterExercised> parameters) {
        // A null Value counts as unfilled, and an empty list counts as all filled.
        return parameters.stream().allMatch(p -> p.getValue() != null && p.getValue().isFilledForReflection());
    }
    
    public boolean allValuesFilled(List<Value> values) {
        // Null entries make the result false, and an empty list gives true.
        return values.stream().allMatch(v -> v != null && v.isFilledForReflection());
    }
    
    // ========== Value Filling ==========
    
    public boolean invokeMethodAndFill(StackValue objectStackValue, 
                                       String methodName, List<Parameter2> parameters, Value returned) {
        // Parameter Values are passed in declared order, which is the order reflection matches
        // them against the method signature.
        List<Value> paramValues = parameters.stream().map(p -> p.getParserStackValue().getValue()).toList();
        // The receiver's own declared value type names the class on which the method is looked up,
        // so objectStackValue and its Value must be non-null here.
        boolean success = invokeMethodInto(objectStackValue.getValue().getValueType(), objectStackValue.getValue(), methodName, paramValues, returned);
        // We also fill the "this object" of the current method, since my invocation result can have an impact 
        // depending on the filling of the object
        fillCollectionContent(success, objectStackValue.getValue());
        // This runs after invokeMethodInto has filled the returned Value. On success, the element
        // content of a collection result is then rebuilt from the live object.
        fillCollectionContent(success, returned);
        return success;
    }

    /**
     * The rebuild needs all three conditions: the call succeeded, the declared type is a
     * collection, and a live object is stored on the Value. Otherwise the existing suggested
     * content is left unchanged.
     */
    private void fillCollectionContent(boolean success, Value returned) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        if (success && typeUtil.isCollection(returned.getValueType())
                && returned.getObjectReturnedUsingReflection() != null) {
            // Replaces any previous suggested content, keeping only its target (see
            // buildCollectionContent).
            returned.setSuggestedContent(buildCollectionContent(returned));
        }
    }

    @SuppressWarnings("unchecked")
    private CollectionContent buildCollectionContent(Value returned) {
        // Builds one fixed Value per element taken from the live object. Lists and sets give plain
        // elements, and anything else is treated as a Map and gives PAIR elements.
        List<Value> elements = new ArrayList<>();
        Object objectReturnedUsingReflection = returned.getObjectReturnedUsingReflection();
        if (objectReturnedUsingReflection instanceof Collection<?> coll) {
            if (!coll.isEmpty()) {
                // The type of every element is taken from the first element's runtime class. If
                // that first element is null, no elements are produced even though the collection
                // is not empty.
                Object firstElement = coll.iterator().next();
                if (firstElement != null) {
                    String firstElementClassName = firstElement.getClass().getCanonicalName();
                    for (Object element : coll) {
                        // Example: the live list [1, 2] becomes two fixed BASIC Values typed
                        // java.lang.Integer, with contents 1 and 2.
                        elements.add(Value.builder()
                                .valueType(firstElementClassName)
                                .content(RegularContent.create(element))
                                .ixnevioType(TypeUtil.isBasicType(firstElementClassName) ? BASIC : OBJECT)
                                .fixed(true).build());
                    }
                }
            }
        }
        else {
            // This branch assumes that a live object which is not a Collection is a Map; it is
            // cast without a check.
            Map<Object, Object> map = (Map<Object, Object>) objectReturnedUsingReflection;
            if (!map.isEmpty()) {
                String keyType = null;
                String valType = null;

                for (Map.Entry<Object, Object> entry : map.entrySet()) {
                    // Key and value types are taken once each, from the first non-null key and
                    // the first non-null value, and reused for every later entry.
                    if (keyType == null && entry.getKey() != null)
                        keyType = entry.getKey().getClass().getCanonicalName();
                    if (valType == null && entry.getValue() != null)
                        valType = entry.getValue().getClass().getCanonicalName();
                    // Until a non-null key has been seen, keyType is null and the key is tagged
                    // OBJECT with no value type. For example, with entries null→1 and "a"→2 in
                    // that order, the first key gets OBJECT and the second gets BASIC
                    // java.lang.String.
                    Value keyValue = Value.builder()
                            .ixnevioType(keyType != null && TypeUtil.isBasicType(keyType) ? BASIC : OBJECT).valueType(keyType)
                            .content(RegularContent.create(entry.getKey())).fixed(true).build();
                    Value valValue = Value.builder()
                            .ixnevioType(valType != null && TypeUtil.isBasicType(valType) ? BASIC : OBJECT).valueType(valType)
                            .content(RegularContent.create(entry.getValue())).fixed(true).build();
                    // Each entry becomes a PAIR Value wrapping the fixed key and value Values. The
                    // pair itself is not marked fixed.
                    Value pairValue = Value.builder()
                            .ixnevioType(IxnevioType.PAIR)
                            .content(new PairContent(keyValue, valValue)).build();
                    elements.add(pairValue);
                }
            }
        }
        CollectionContent collectionContent = new CollectionContent(elements);
        // If the Value previously held ObjectContent, its target is copied across, so the rebuilt
        // content still points where the old one did.
        if (returned.getSuggestedContent() != null && returned.getSuggestedContent() instanceof ObjectContent oldCollectionContent)
            collectionContent.setTarget(oldCollectionContent.getTarget());
        return collectionContent;
    }

    /**
     * Turns a Value into a live Java object in a fixed order of precedence. A CLASS Value gives a
     * loaded Class; otherwise a stored reflection result wins, then an enum constant looked up by
     * name, then the raw value of RegularContent. Anything else gives null.
     */
    public Object resolveValueObject(Value objectValue) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        ReflectionInvoker reflectionUtil = new ReflectionInvoker(classLoader);
        Object obj = null;
        if (objectValue.getIxnevioType() == IxnevioType.CLASS) {
            // Real content is preferred over suggested content for CLASS Values; both are read as
            // a class name through toString.
            Object content = objectValue.getContentValue() == null ? objectValue.getSuggestedContentValue() : objectValue.getContentValue();
            if (content == null)
                return null;
            String clazz = content.toString();
            // A blank name or the void-return marker cannot name a loadable class, so null is
            // returned.
            if (clazz.isBlank() || TypeUtil.VOID_RETURN.equals(clazz))
                return null;
            return reflectionUtil.resolveClass(clazz);
        }
        // A live object from an earlier reflective call takes priority over anything rebuilt from
        // content, so chained calls keep working on the same instance.
        if (objectValue.getObjectReturnedUsingReflection() != null) {
            obj = objectValue.getObjectReturnedUsingReflection();
        }
        else if (objectValue.getIxnevioType() == IxnevioType.ENUM) {
            if (objectValue.getContentValue() == null)
                return null;
            // The enum class comes from the declared value type and the constant from the
            // content's text. For example, content "RED" on an enum type with a RED constant gives
            // that constant; an unknown name is logged and gives null.
            Class<?> clazz = typeUtil.loadClass(objectValue.getValueType());
            try {
                obj = Enum.valueOf((Class<Enum>) clazz,
                        objectValue.getContentValue().toString());
            }
            catch (IllegalArgumentException ex) {
                LOGGER.warn("Could not get enum value " + objectValue.getContentValue().toString(), ex);
                return null;
            }
        }
        else if (objectValue.getContent() instanceof RegularContent) {
            // For RegularContent, the stored value itself, such as a boxed number or a String, is
            // used as the object.
            obj = objectValue.getContentValue();
        }
        return obj;
    }

    /**
     * Prepares each parameter Value in place before the static call: its type is first aligned
     * with the stack slot's primitive class, and then integer conversion is applied. These changes
     * stay on the caller's Values after the call.
     */
    public CallStateFlags invokeStaticWithArgs(String targetObjectClass, String methodName, List<Parameter2> parameters, Value returnedValue) {
        return invokeStaticMethod(targetObjectClass, methodName,
                parameters.stream().map(p -> {
                    Value value = p.getParserStackValue().getValue();
                    // When the stack slot holds a primitive type such as int, the Value's declared
                    // type is overwritten with it before the integer conversion handling runs.
                    if(TypeUtil.isBasicPrimitiveType(p.getParserStackValue().getClassType()))
                        value.setValueType(classLoader, p.getParserStackValue().getClassType());
                    InstructionHandlerUtil.treatIntegerConversionReturnedValue(value);
                    // This returns the same Value that was just adjusted, read again from the
                    // stack value.
                    return p.getParserStackValue().getValue();
                }).toList(), returnedValue);
    }

    /**
     * Fills a Value by reading a static field using reflection.
     * If the static field value is successfully retrieved, the Value is filled from it.
     * @param classNameCanonicalName Class declaring the static field.
     * @param fieldName name of the static field
     * @return true if reflection was successful
     */
    public boolean fillStaticField(String classNameCanonicalName, String fieldName, Value returnedValue) {
        // Failure covers a missing class or field, a private field, and any error raised while
        // reading it.
        InvocationResult fieldValue = getStaticFieldValue(classNameCanonicalName, fieldName);
        if(!fieldValue.isSuccess()) {
            LOGGER.warn("Error getting class {}, static field: {}", classNameCanonicalName, fieldName);
            return false;
        }
        // Passing a null receiver and null parameters makes fillValueFromResult record an object
        // result as StaticFieldReturnContent, that is, as a static field read rather than a method
        // call.
        fillValueFromResult(classNameCanonicalName, null, fieldName, null, fieldValue.getValue(), returnedValue, null);
        return true;
    }

    /**
     * Instantiates an object using reflection with constructor arguments.
     * @param nec NewInstanceContent with target class and parameters
     * @return the instantiated object, or null if instantiation failed
     */
    public Object newInstance(NewInstanceContent nec) {
        // Constructor arguments are the parameters' Values in their stored order.
        return instantiate(nec.getTarget(),
                nec.getParameters().stream().map(p -> p.getValue()).toList());
    }

    /**
     * Instantiates an object using reflection with constructor arguments.
     * 
     * @param className canonical name of the class to instantiate
     * @param parameters the constructor parameters
     * @return the instantiated object, or null if instantiation failed
     */
    public Object newInstanceOf(String className, List<ParameterExercised> parameters) {
        return instantiate(className, parameters.stream().map(p -> p.getValue()).toList());
    }

    /**
     * Checks if a class has a public no-arg (default) constructor.
     * 
     * @param className canonical name of the class
     * @return true if a no-arg constructor exists
     */
    public boolean hasNoArgConstructor(String className) {
        // An empty type array matches only public constructors with zero parameters, because
        // findMatchingConstructor searches getConstructors.
        Class<?>[] emptyTypes = new Class<?>[0];
        try {
            // Any failure to load the class, or to inspect it, is reported as false rather than
            // thrown.
            Class<?> cls = classLoader.loadClass(className);
            return findMatchingConstructor(cls, emptyTypes) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private Object instantiate(String target, List<Value> constructorParameters) {
        // The solver class itself is never instantiated reflectively; requests for it always give
        // null.
        if (Z3Solver.class.getCanonicalName().equals(target))
            return null;

        ReflectionInvoker reflectionUtil = new ReflectionInvoker(classLoader);
        // Argument classes are derived from the Values and used to pick a constructor. The actual
        // arguments are built from the same Values afterwards.
        Class<?>[] cls = reflectionUtil.toParameterClasses(constructorParameters);

        try {
            Class<?> clazz = classLoader.loadClass(target);
            Constructor<?> constructor = findMatchingConstructor(clazz, cls);
            if (constructor == null) {
                return null;
            }
            // Any Throwable, including an exception thrown inside the constructor, is logged and
            // turned into a null result.
            return constructor.newInstance(reflectionUtil.toArguments(constructorParameters));
        } catch (Throwable e) {
            LOGGER.warn("Could not execute class {}, method: {} - {}", target, "<constructor>", e.getMessage());
        }
        return null;
    }

    /**
     * Searches the public constructors of the given class for one whose declared
     * parameter types are the same as, or supertypes of, the actual argument types.
     */
    private Constructor<?> findMatchingConstructor(Class<?> clazz, Class<?>[] actualTypes) {
        // The first public constructor, in getConstructors order, with the same arity and
        // compatible parameter types is chosen. Since that order is unspecified, any one of
        // several compatible constructors may be picked.
        ClassUtil classUtil = new ClassUtil(classLoader);
        for (Constructor<?> constructor : clazz.getConstructors()) {
            Class<?>[] declaredTypes = constructor.getParameterTypes();
            if (declaredTypes.length != actualTypes.length) continue;
            boolean allMatch = true;
            int i = 0;
            for (Class<?> declared : declaredTypes) {
                Class<?> actual = actualTypes[i++];
                // Compatibility is checked by canonical name: a declared parameter accepts the
                // same class or a subclass. For example, a declared Object accepts an actual
                // String, but not the reverse.
                if (!classUtil.isSecondClassInheritsFromFirstOrSame(declared.getCanonicalName(), actual.getCanonicalName())) {
                    allMatch = false;
                    break;
                }
            }
            if (allMatch) return constructor;
        }
        return null;
    }

    /**
     * A null targetObject makes this a static call. Every failure, including class resolution,
     * collapses into an unsuccessful result with a null value, so callers must check isSuccess
     * before reading the value.
     */
    public InvocationResult invokeMethod(String classCanonicalName, Object targetObject, String methodName, List<Value> parameters) {
        ReflectionInvoker reflectionUtil = new ReflectionInvoker(classLoader);
        try {
            LOGGER.debug("Before calling {}.{} ", classCanonicalName, methodName);
            Class<?> clazz = reflectionUtil.resolveClass(classCanonicalName);
            return reflectionUtil.invokeWithValues(clazz, targetObject, methodName, parameters);
        } catch (Throwable e) {
            LOGGER.warn("Could not execute class {}, method: {} - {}", classCanonicalName, methodName, e.getMessage());
        }
        return new InvocationResult(null, false);
    }

    /**
     * If a receiver Value is given but cannot be resolved to a live object, the call is not
     * attempted and false is returned. A null objectExercised means a static call.
     */
    public boolean invokeMethodInto(String classCanonicalName, Value objectExercised, String methodName, List<Value> exercisedParameters, Value returned) {
        Object onObject = null;
        if(objectExercised != null) {
            onObject = resolveValueObject(objectExercised);
            if(onObject == null)
                return false;
        }
        InvocationResult invocationResult = invokeMethod(classCanonicalName, onObject, methodName, exercisedParameters);
        if(!invocationResult.isSuccess()) {
            LOGGER.warn("Error calling class {}, method: {}", classCanonicalName, methodName);
            return false;
        }
        // A void method has nothing to record, so success is reported without touching the
        // returned Value.
        if(returned.getIxnevioType() == IxnevioType.VOID)
            return true;
        // Unlike invokeStaticMethod, a null result is still filled here, which tags the returned
        // Value NULL.
        fillValueFromResult(classCanonicalName, objectExercised, methodName, exercisedParameters, invocationResult.getValue(), returned, null);
        return true;
    }

    /**
     * Fills a Value by calling a method using reflection.
     * If the method result is successfully retrieved, the Value is filled from it.
     * Must be only used for static methods.
     * @param classCanonicalName Class of the method to execute.
     * @param methodName name of the method to execute.
     * @param parameters parameters of the method filled using Values values, ex : [string -> ‘aBcd’]
     * @return the call state flags, successful if reflection was successful
     */
    public CallStateFlags invokeStaticMethod(String classCanonicalName, String methodName, List<Value> parameters, Value returnedValue) {
        // Static calls always have a null receiver.
        InvocationResult methodValue = invokeMethod(classCanonicalName, null, methodName, parameters);
        if(!methodValue.isSuccess()) {
            LOGGER.warn("Error calling class {}, method: {}", classCanonicalName, methodName);
            return new CallStateFlags(false);
        }
        if(returnedValue.getIxnevioType() == IxnevioType.VOID)
            return new CallStateFlags(true);
        // A null result from a non-void static method counts as failure here, so the returned
        // Value is left unfilled.
        if(methodValue.getValue() == null)
            return new CallStateFlags(false);
        // The flags are created as successful and handed to fillValueFromResult, which may attach
        // them to a StaticMethodReturnContent.
        CallStateFlags callStateFlags = new CallStateFlags(methodValue.isSuccess());
        fillValueFromResult(classCanonicalName, null, methodName, parameters, methodValue.getValue(), returnedValue, callStateFlags);
        return callStateFlags;
    }
    /**
     * Retrieves the value of a non-private **static field**.
     *
     * @param canonicalClassName canonical name of the class where the field is declared
     * @param fieldName name of the static field (e.g. "PRODUCT_VERSION")
     * @return the static field value, or an unsuccessful result if it could not be read
     */
    public InvocationResult getStaticFieldValue(String canonicalClassName, String fieldName)
    {
        // getDeclaredField only finds fields declared directly on this class, not inherited ones.
        // Reading an instance field with a null target throws, which is caught below.
        try {
            Class<?> clazz = classLoader.loadClass(canonicalClassName);
            Field field = clazz.getDeclaredField(fieldName);
            // Access is opened before the private check, so package-private and protected static
            // fields can also be read.
            field.setAccessible(true);
            if(!Modifier.isPrivate(field.getModifiers())) {
                return new InvocationResult(field.get(null), true);
            }
        }
        catch(Throwable th) {
            LOGGER.warn("{} occurred while getting the clazz {} - static field {} message {}",th.getClass().getSimpleName(), canonicalClassName, fieldName, th.getMessage());
        }
        return new InvocationResult(null,false);
    }

    /**
     * The first matching branch wins, so the order matters: null first, then basic types by
     * runtime class, then basic and enum arrays and collections by declared type, then enum, Class
     * and Optional by runtime class, then iterator and finally object fallbacks. Every path ends
     * by storing the raw result and calling valueUpdated.
     */
    public void fillValueFromResult(String classCanonicalName, Value objectExercisedToInvokeValue, String methodName,
                                                   List<Value> exercisedParameters, Object value, Value returnedValue, CallStateFlags stateFlags) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        if (value == null) {
            returnedValue.setIxnevioType(IxnevioType.NULL);
        }
        else if (TypeUtil.isBasicType(value.getClass().getName())) {
            returnedValue.setIxnevioType(IxnevioType.BASIC);
            returnedValue.setContent(RegularContent.create(value));
        }
        else if (TypeUtil.isArrayBasicType(returnedValue.getValueType())) {
            returnedValue.setSuggestedContent(new ArrayContent(arrayToValues(value)));
        }
        else if (typeUtil.isArrayEnumType(returnedValue.getValueType())) {
            returnedValue.setSuggestedContent(new ArrayContent(enumArrayToValues(value, returnedValue.getValueType())));
        }
        else if(typeUtil.isCollection(returnedValue.getValueType())) {
            // Collection elements are built from the declared generic type; without one the list
            // stays empty.
            List<Value> elements = buildElementValues(classCanonicalName, methodName, exercisedParameters, value, returnedValue);
            returnedValue.setSuggestedContent(new CollectionContent(elements));
        }
        else if (typeUtil.isEnum(value.getClass().getName())) {
            // name() is used for real enum constants, so a constant with its own class body still
            // records its declared name. The value type becomes the runtime class name.
            String enumValue = value instanceof Enum<?> en ? en.name() :  value.toString();
            returnedValue.setIxnevioType(IxnevioType.ENUM);
            returnedValue.setValueType(classLoader, value.getClass().getName());
            returnedValue.setContent(RegularContent.create(enumValue));
        }
        else if (TypeUtil.isClassType(value.getClass().getName())) {
            // Class results are stored by class name, while any other object that passes
            // isClassType gets null content.
            returnedValue.setContent(RegularContent.create(value instanceof Class<?> clazz ? clazz.getName() : null));
        }
        else if (TypeUtil.isOptional(value.getClass().getName())) {
            // An empty Optional holds a NULL Value. For Optional.of or ofNullable, the first
            // argument's Value is reused as the content. Other methods get a fresh BASIC or OBJECT
            // Value built from the contained object.
            Optional<?> opt = (Optional<?>) value;
            Value content;
            if(opt.isEmpty()) {
                content = Value.builder().ixnevioType(NULL).build();
            }
            else if(!methodName.equals("of") && !methodName.equals("ofNullable")) {
                content = Value.builder()
                        .valueType(opt.get().getClass().getCanonicalName()).content(RegularContent.create(opt.get())).ixnevioType(TypeUtil.isBasicType(opt.get().getClass().getCanonicalName()) ? BASIC : OBJECT).build();
            }
            else {
                // With no parameter list, as for a static field read, the content of the Optional
                // is null.
                content = exercisedParameters == null ? null : exercisedParameters.get(0);
            }
            returnedValue.setContent(OptionalContent.create(content));
        }
        else if (returnedValue.getIxnevioType() == IxnevioType.ITERATOR){
            // An iterator result is linked to the receiver Value it was obtained from.
            returnedValue.setContent(new IteratorContent(objectExercisedToInvokeValue));
        }
        else if (returnedValue.getIxnevioType() != IxnevioType.OBJECT) {
            if(exercisedParameters == null) {
                returnedValue.setIxnevioType(IxnevioType.OBJECT);
                returnedValue.setSuggestedContent(new StaticFieldReturnContent(classCanonicalName, methodName));
            }
            else {
                // Each argument Value is wrapped in a ParameterExercised whose first constructor
                // argument is null.
                List<ParameterExercised> parameters = exercisedParameters.stream().map(p -> new ParameterExercised(null, p)).toList();
                if(objectExercisedToInvokeValue != null) {
                    returnedValue.setSuggestedContent(new MethodReturnContentFromValue(returnedValue.getValueType(), objectExercisedToInvokeValue, methodName, parameters));
                }
                else {
                    StaticMethodReturnContent staticMethodReturnContent = new StaticMethodReturnContent(classCanonicalName, methodName, parameters);
                    // The state flags are null when the call came through invokeMethodInto or
                    // fillStaticField.
                    staticMethodReturnContent.setCreateExpressionForStaticCallResult(stateFlags);
                    returnedValue.setSuggestedContent(staticMethodReturnContent);
                }
                returnedValue.setIxnevioType(IxnevioType.OBJECT);
            }
        }
        // The raw result, even a null one, is stored on every path, so a later resolveValueObject
        // can reuse the same live object.
        returnedValue.setObjectReturnedUsingReflection(value);
        returnedValue.valueUpdated();
    }

    /**
     * Turns a primitive, wrapper or String array into index→BASIC Value entries typed with the
     * element's name. For example, int[]{4, 7} becomes 0→int 4 and 1→int 7. An array of any other
     * type gives an empty map.
     */
    public Map<Integer, Value> arrayToValues(Object value) {
        Map<Integer, Value> map = new HashMap<>();
        int i = 0;
        if(value instanceof byte[] arr) {
            for (byte e : arr) {
                putBasicValue(e, map, i, "byte");
                i++;
            }
        }
        else if(value instanceof boolean[] arr) {
            for (boolean e : arr) {
                putBasicValue(e, map, i, "boolean");
                i++;
            }
        }
        else if(value instanceof int[] arr) {
            for (int e : arr) {
                putBasicValue(e, map, i, "int");
                i++;
            }
        }
        else if(value instanceof char[] arr) {
            for (char e : arr) {
                putBasicValue(e, map, i, "char");
                i++;
            }
        }
        else if(value instanceof double[] arr) {
            for (double e : arr) {
                putBasicValue(e, map, i, "double");
                i++;
            }
        }
        else if(value instanceof float[] arr) {
            for (float e : arr) {
                putBasicValue(e, map, i, "float");
                i++;
            }
        }
        else if(value instanceof short[] arr) {
            for (short e : arr) {
                putBasicValue(e, map, i, "short");
                i++;
            }
        }
        else if(value instanceof long[] arr) {
            for (long e : arr) {
                putBasicValue(e, map, i, "long");
                i++;
            }
        }
        else if(value instanceof Byte[] arr) {
            for (Byte e : arr) {
                putBasicValue(e, map, i, "java.lang.Byte");
                i++;
            }
        }
        else if(value instanceof Boolean[] arr) {
            for (Boolean e : arr) {
                putBasicValue(e, map, i, "java.lang.Boolean");
                i++;
            }
        }
        else if(value instanceof Character[] arr) {
            for (Character e : arr) {
                putBasicValue(e, map, i, "java.lang.Character");
                i++;
            }
        }
        else if(value instanceof Integer[] arr) {
            for (Integer e : arr) {
                putBasicValue(e, map, i, "java.lang.Integer");
                i++;
            }
        }
        else if(value instanceof Short[] arr) {
            for (Short e : arr) {
                putBasicValue(e, map, i, "java.lang.Short");
                i++;
            }
        }
        else if(value instanceof Long[] arr) {
            for (Long e : arr) {
                putBasicValue(e, map, i, "java.lang.Long");
                i++;
            }
        }
        else if(value instanceof Double[] arr) {
            for (Double e : arr) {
                putBasicValue(e, map, i, "java.lang.Double");
                i++;
            }
        }
        else if(value instanceof Float[] arr) {
            for (Float e : arr) {
                putBasicValue(e, map, i, "java.lang.Float");
                i++;
            }
        }
        else if(value instanceof Number[] arr) {
            for (Number e : arr) {
                putBasicValue(e, map, i, "java.lang.Number");
                i++;
            }
        }
        else if(value instanceof String[] arr) {
            for (String e : arr) {
                putBasicValue(e, map, i, "java.lang.String");
                i++;
            }
        }
        return map;
    }

    /**
     * Unlike addElement, Values built here are not marked fixed.
     */
    private void putBasicValue(Object e, Map<Integer, Value> map, int i, String valueType) {
        Value eValue = Value.builder().ixnevioType(BASIC).valueType(valueType).content(RegularContent.create(e)).build();
        map.put(i, eValue);
    }

    /**
     * The element type is the text before the first "[]", so "Color[]" gives "Color", and a type
     * without "[]" gives an empty map. The constants themselves, not their names, are stored as
     * content.
     */
    private Map<Integer, Value> enumArrayToValues(Object value, String returnedType) {
        Map<Integer, Value> map = new HashMap<>();
        int endIndex = returnedType.indexOf("[]");
        if(endIndex == -1)
            return map;
        String elementType = returnedType.substring(0, endIndex);
        int i = 0;
        // The result is assumed to be an object array; a null or primitive array would fail this
        // cast.
        for (Object e : ((Object[])value)) {
            Value eValue = Value.builder().ixnevioType(ENUM).valueType(elementType).content(RegularContent.create(e)).build();
            map.put(i++, eValue);
        }
        return map;
    }

    /**
     * Fills in a missing generic type for List.of and Set.of from the first argument's value type.
     * For example, List.of("a", "b") gets java.lang.String. If no generic type is known, an empty
     * element list is returned.
     */
    private List<Value>  buildElementValues(String classCanonicalName, String methodName, List<Value> exercisedParameters, Object collection, Value returnedValue) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        List<Value> elements = new ArrayList<>();
        if(returnedValue.getGenericValueType() == null && (classCanonicalName.equals(List.class.getCanonicalName()) && methodName.equals("of") ||
                classCanonicalName.equals(Set.class.getCanonicalName()) && methodName.equals("of")) && !exercisedParameters.isEmpty()) {
            returnedValue.setGenericValueType(exercisedParameters.get(0).getValueType());
        }
        // Maps and other collections are expanded differently: map entries become PAIR Values, and
        // other collections become one Value per element.
        if(returnedValue.getGenericValueType() != null) {
            if(typeUtil.isMap(returnedValue.getValueType()))
                addMapEntries(elements, returnedValue, collection);
            else
                addCollectionElements(elements, returnedValue, collection);
        }
        return elements;
    }

    /**
     * Key and value Values take their types from the declared generic pair, not from runtime
     * classes. A result that is not a live Map, or a generic type that cannot be split, adds
     * nothing.
     */
    private void addMapEntries(List<Value> elements, Value returnedValue, Object collection) {
        if(!(collection instanceof Map<?,?> map))
            return;
        ImmutablePair<String, String> keyValPair = ClassUtil.extractMapKeyValuePairFromGenericValue(returnedValue.getGenericValueType());
        if (keyValPair == null) {
            return;
        }
        IxnevioType keyIxnevioType = classifyIxnevioType(keyValPair.getLeft());
        IxnevioType valIxnevioType = classifyIxnevioType(keyValPair.getRight());

        for (Map.Entry<?, ?> mapEntry : map.entrySet()) {
            Value keyElem = Value.builder().ixnevioType(keyIxnevioType).valueType(keyValPair.getLeft())
                    .content(RegularContent.create(mapEntry.getKey()))
                    .build();
            Value valueElem = Value.builder().ixnevioType(valIxnevioType).valueType(keyValPair.getRight())
                    .content(RegularContent.create(mapEntry.getValue()))
                    .build();
            Value pairValue = Value.builder().ixnevioType(IxnevioType.PAIR)
                    .content(new PairContent(keyElem, valueElem))
                    .build();
            elements.add(pairValue);
        }
    }

    private void addCollectionElements(List<Value> elements, Value returnedValue, Object collection) {
        // For flat collections, any element that is itself an array is flattened into its items.
        // For example, a list holding int[]{1, 2} and int[]{3} yields the three elements 1, 2 and
        // 3.
        IxnevioType elementValueType = classifyIxnevioType(returnedValue.getGenericValueType());
        if(!(collection instanceof Collection<?> coll))
            return;
        TypeUtil typeUtil = new TypeUtil(classLoader);
        if (elementValueType != IxnevioType.COLLECTION) {
            for (Object e : coll) {
                if(e != null && e.getClass().isArray()) {
                    for (int i = 0; i < Array.getLength(e); i++) {
                        addElement(elements, Array.get(e, i), elementValueType, returnedValue.getGenericValueType());
                    }
                }
                else {
                    addElement(elements, e, elementValueType, returnedValue.getGenericValueType());
                }
            }
        }
        else {
            // The inner type is taken from the first non-null inner element found in any
            // sub-collection and then shared by all the later ones. A null sub-collection adds a
            // NULL placeholder, which keeps the outer positions aligned.
            String classCanonicalName = null;
            for (Object subColl : coll) {
                if (subColl == null) {
                    elements.add(Value.builder().ixnevioType(NULL).build());
                    continue;
                }
                List<Value> values = new ArrayList<>();
                for (Object subE : (Collection<?>)subColl) {
                    if(classCanonicalName == null && subE != null)
                        classCanonicalName = subE.getClass().getCanonicalName();
                    // Until a non-null inner element has been seen, inner elements are tagged
                    // OBJECT with a null type.
                    IxnevioType subElementValueType = OBJECT;
                    if (classCanonicalName != null) {
                        if (TypeUtil.isBasicType(classCanonicalName))
                            subElementValueType = IxnevioType.BASIC;
                        else if (typeUtil.isEnum(classCanonicalName))
                            subElementValueType = ENUM;
                    }
                    addElement(values, subE, subElementValueType, classCanonicalName);
                }
                // Each sub-collection becomes one COLLECTION Value carrying the outer generic
                // type, with its inner Values as suggested content.
                elements.add(Value.builder()
                        .ixnevioType(elementValueType)
                        .valueType(returnedValue.getGenericValueType())
                        .suggestedContent(new CollectionContent(values))
                        .build());
            }
        }
    }

    /**
     * Elements built here are always marked fixed, which distinguishes them from the array Values
     * built by putBasicValue.
     */
    private void addElement(List<Value> elements, Object e,
            IxnevioType elementValueType, String valueType) {
        elements.add(Value.builder().ixnevioType(elementValueType).valueType(valueType)
                .content(RegularContent.create(e))
                .fixed(true)
                .build());
    }

    /**
     * Basic is tested before enum and enum before collection. Anything else falls back to OBJECT.
     */
    private IxnevioType classifyIxnevioType(String typeStr) {
        TypeUtil typeUtil = new TypeUtil(classLoader);
        IxnevioType elementValueType = OBJECT;
        if (TypeUtil.isBasicType(typeStr))
            elementValueType = IxnevioType.BASIC;
        else if (typeUtil.isEnum(typeStr))
            elementValueType = ENUM;
        else if (typeUtil.isCollection(typeStr))
            elementValueType = IxnevioType.COLLECTION;
        return elementValueType;
    }

    // ========== Reflective call checking ==========
    /**
     * Check whether a given method can successfully be called reflectively:
     * 1) Tries to find the method
     * 2) construct valid parameters
     * 3) invoke it reflectively
     *
     * Note that for constructor, see the edge case: IllegalArgumentException when invoking newInstance() reflectively
     * if detected type mismatch between parameters list and constructor definition
     *
     * Note that for other methods: either the final invocation result is true or not
     *
     * @param clzz declaring class
     * @param m target method metadata
     * @return true if non failure invocation False otherwise
     */
    public boolean testReflectiveCall(String clzz, ParserMethodMetadata m) {
        // Constructors appear under the bytecode name <init> in the parsed metadata.
        boolean isConstructor = "<init>".equals(m.getName());

        try {
            // The class is taken through the shared wrapper cache rather than loaded directly from
            // the class loader.
            Class<?> clz = ClassWrapperCache.getClassWrapper(classLoader, clzz).getReferenceClass();
            SuggestedValueFiller valueFiller = new SuggestedValueFiller(classLoader, null, false);
            ReflectionInvoker reflectionInvoker = new ReflectionInvoker(classLoader);
            Class<?>[] paramClz = reflectionInvoker.toParameterClasses(m);
            // Default arguments are generated from the declared parameter classes. The same
            // classes then drive constructor matching or method lookup.
            Object[] params = valueFiller.fillSimpleDefaultValuesForReflection(paramClz);

            if (isConstructor) {
                // Find a matching constructor
                // This allows subtype objects to be used for parameters expecting supertypes
                Constructor<?> constructor = findMatchingConstructor(clz, paramClz);

                // Without a compatible public constructor, the probe fails without trying any
                // invocation.
                if (constructor == null) {
                    // No matching constructor found - reverse engineering failed
                    return false;
                }

                // Invoke the matched constructor
                constructor.newInstance(params);
                // Reaching this point means the constructor ran with the default arguments without
                // throwing; the new instance is discarded.
                return true;
            }
            // If it's a regular method, return its general invocation state
            InvocationResult invocationState = reflectionInvoker.invokeReflectively(clz, null, m.getName(), paramClz, params);
            // Regular methods are probed statically with a null receiver, and the invoker's
            // success flag is returned as it is.
            return invocationState.isSuccess();

        }
        catch (IllegalArgumentException ill) {
            // for constructors, IllegalArgumentException is treated as reverse engineering failure
            LOGGER.warn("IllegalArgumentException: please check type mismatch when test constructors with reflection");
        } catch (Exception e) {
            // treat other exceptions, e.g InstantiationException, as reverse engineering failure
            return false;
        }
        // Reached only after an IllegalArgumentException has been logged; all other Exceptions
        // have already returned false.
        return false;
    }
}
