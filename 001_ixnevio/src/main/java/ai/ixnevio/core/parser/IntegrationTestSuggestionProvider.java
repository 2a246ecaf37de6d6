/*
 * Adjusts suggested test values for integration tests in three ways: an abstract type carrying
 * Jackson's @JsonTypeInfo is swapped for a concrete subtype, a few Spring types are rebuilt as a
 * default implementation, and an unknown return value gets a tree of writable fields. The default
 * implementation is built through its least-argument public constructor or, failing that, a static
 * factory. Each argument of that constructor or factory is a new Value filled from DefaultValueMap
 * through fillValueForSpecialCaseIntegrationTests. Return values are expanded recursively, with a
 * set of types on the current chain stopping self-referencing types.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.ClassWrapper;
import ai.ixnevio.core.common.util.ClassWrapperCache;
import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.exercised.ParameterExercised;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.ArrayContent;
import ai.ixnevio.core.extractor.input.value.content.NewInstanceContent;
import ai.ixnevio.core.extractor.input.value.content.RegularContent;
import ai.ixnevio.core.extractor.input.value.content.StaticMethodReturnContent;
import ai.ixnevio.core.extractor.input.value.content.UnknownObjectContent;
import ai.ixnevio.core.parser.model.Path;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@EqualsAndHashCode
@Slf4j
public class IntegrationTestSuggestionProvider implements TestSuggestionProvider {

    /**
     * Maps a declared type name to the class used to build it. PageRequest maps to itself, so a
     * value already typed as PageRequest is still rebuilt through the constructor or factory path.
     */
    private final Map<String, String> defaultImplClass = new HashMap<>();

    public IntegrationTestSuggestionProvider() {
        this.defaultImplClass.put("org.springframework.data.domain.Pageable", "org.springframework.data.domain.PageRequest");
        this.defaultImplClass.put("org.springframework.data.domain.Page", "org.springframework.data.domain.PageImpl");
        this.defaultImplClass.put("org.springframework.data.domain.PageRequest", "org.springframework.data.domain.PageRequest");
        this.defaultImplClass.put("org.springframework.web.multipart.MultipartFile", "org.springframework.mock.web.MockMultipartFile");
    }

    @Override
    public void improveSuggestionsSpecificForPath(Path newPath) {
        log.debug("Improving suggestions for integration test");
        newPath.getParameters().forEach(parameter ->
                log.debug("Here we can improve suggestion for parameter {}", parameter.getName())
        );
        // Only the return value is changed here; parameters are only logged.
        improveSuggestionForReturn(newPath.getValueExpectedToBeReturned());
    }

    @Override
    public void improveSuggestion(Value value) {
        // Order matters: an abstract type replaced in the first step is then looked up in the
        // default implementation map under its new name.
        handleInheritanceWithAbstractClassAndJsonType(value);
        handleSpecialCaseForInterface(value);
    }

    private void handleInheritanceWithAbstractClassAndJsonType(Value valueToFill) {
        String className = valueToFill.getValueType();
        // Loading without initialising keeps static initialisers from running; a null result means
        // the class could not be loaded, so nothing is changed.
        Class<?> referenceClass = ExecutionContextHolder.get().getClassLoader().safeLoadWithoutInitialize(className);
        if(referenceClass == null) {
            return;
        }

        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(className);
        if (classWrapper.isAbstract()) {
            Annotation jsonTypeInfo = classWrapper.getAnnotation(JsonTypeInfo.class);
            if(jsonTypeInfo != null) {
                Class<?> clazzJsonSubTypes = classWrapper.getFirstClassWithDefaultConstructorOrLeastArgs();
                if(clazzJsonSubTypes == null) {
                    clazzJsonSubTypes = classWrapper.findChildClassWithAnnotation(JsonTypeInfo.class);
                }
                if(clazzJsonSubTypes != null) {
                    valueToFill.setValueType(clazzJsonSubTypes.getName());
                }
            }

        }
    }

    /**
     * Returns without change when the type has no mapped implementation or that class cannot be
     * loaded. A public constructor is preferred; otherwise the static factory with the fewest
     * arguments is used, and if there is none the value is left untouched.
     */
    private void handleSpecialCaseForInterface(Value valueToFill) {
        String valueType = valueToFill.getValueType();
        String defaultImplementationClassName = getDefaultImplementation(valueType);

        if (StringUtils.isBlank(defaultImplementationClassName)) {
            return;
        }

        Class<?> defaultClazz = ClassUtil.getClass(defaultImplementationClassName);

        if (defaultClazz == null) {
            return;
        }

        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(defaultImplementationClassName);

        if (classWrapper.hasPublicConstructor()) {
            handleConstructorCase(valueToFill, classWrapper);
        } else {
            Method factoryMethod = findMinimumArgFactoryMethod(defaultClazz);
            if (factoryMethod != null) {
                handleFactoryMethodCase(valueToFill, defaultImplementationClassName, factoryMethod);
            }
        }

    }

    /**
     * Unlike the constructor case, the value type is not rewritten, so the value keeps its
     * declared type while its content becomes a call to the factory on the implementation class.
     * Parameter names come from reflection and are arg0, arg1 and so on unless the class kept its
     * parameter names. Type names use Class.getName, which gives "[B" for a byte array where the
     * constructor path's getTypeName gives "byte[]".
     */
    private void handleFactoryMethodCase(final Value valueToFill, final String defaultImplementationClassName, final Method factoryMethod) {
        List<ParameterExercised> parameterExercisedList = IntStream.range(0, factoryMethod.getParameterCount())
                .mapToObj(i -> createParameterExercised(
                        factoryMethod.getParameters()[i].getName(),
                        factoryMethod.getParameterTypes()[i].getName(),
                        valueToFill,
                        i,
                        defaultImplementationClassName))
                .toList();

        valueToFill.setContent(new StaticMethodReturnContent(defaultImplementationClassName, factoryMethod.getName(), parameterExercisedList));
        valueToFill.setIxnevioType(IxnevioType.OBJECT);
    }

    /**
     * The value type is set to the concrete class before the constructor lookup. If
     * findMinimumArgsConstructor returns null, the type is still changed but the content and
     * IxnevioType stay as they were.
     */
    private void handleConstructorCase(final Value valueToFill, final ClassWrapper classWrapper) {
        String defaultImplementationClassName = classWrapper.getReferenceClass().getName();
        valueToFill.setValueType(defaultImplementationClassName);
        final Class<?> defaultClazz = classWrapper.getReferenceClass();
        Constructor<?> minArgsConstructor = classWrapper.findMinimumArgsConstructor(defaultClazz);

        if (minArgsConstructor != null) {
            List<ParameterExercised> parameterExercisedList = IntStream.range(0, minArgsConstructor.getParameterCount())
                    .mapToObj(i -> createParameterExercised(
                            minArgsConstructor.getParameters()[i].getName(),
                            minArgsConstructor.getParameterTypes()[i].getTypeName(),
                            valueToFill,
                            i,
                            defaultImplementationClassName)
                    ).toList();

            valueToFill.setContent(new NewInstanceContent(defaultImplementationClassName, parameterExercisedList));
            valueToFill.setIxnevioType(IxnevioType.OBJECT);
        }
    }

    /**
     * Each argument Value inherits the parent's generic type and gets the uuid parent + "-param-"
     * + index, so parent "a1" yields "a1-param-0", "a1-param-1". Defaults are then looked up by
     * implementation class name and parameter name.
     */
    private ParameterExercised createParameterExercised(
            String paramVarName, String paramClassName, Value valueToFill, int index, String defaultImplementationClassName) {
        Value paramValue = Value.builder()
                .ixnevioType(IxnevioType.getIxnevioType(paramClassName))
                .valueType(paramClassName)
                .genericValueType(valueToFill.getGenericValueType())
                .uuid(valueToFill.getUuid() + "-param-" + index)
                .build();
        fillValueForSpecialCaseIntegrationTests(paramValue, paramVarName, defaultImplementationClassName);

        return new ParameterExercised(paramVarName, paramValue);
    }

    /**
     * Scans only methods declared on the class itself, of any visibility, for static ones whose
     * return type is the class or a subtype. The strict less-than keeps the first one seen among
     * equal counts, and the order of getDeclaredMethods is not fixed. For example, candidates with
     * 2 and 0 parameters give the 0-parameter one. Returns null when no method qualifies.
     */
    public Method findMinimumArgFactoryMethod(final Class<?> clazz) {
        Method[] methods = clazz.getDeclaredMethods();
        Method minimumArgFactoryMethod = null;
        int minArgs = Integer.MAX_VALUE;
        for (Method method : methods) {
            // Check if the method is static and returns an instance of this class
            if (Modifier.isStatic(method.getModifiers()) && clazz.isAssignableFrom(method.getReturnType())) {
                int numArgs = method.getParameterCount();
                if (numArgs < minArgs) {
                    minArgs = numArgs;
                    minimumArgFactoryMethod = method;
                }
            }
        }
        return minimumArgFactoryMethod;
    }

    public String getDefaultImplementation(String type) {
        // Null for any unmapped type; callers treat that as "no special case".
        return defaultImplClass.getOrDefault(type, null);
    }

    /**
     * Writes only when DefaultValueMap has a value for the class and parameter name and the target
     * is BASIC or ARRAY; object-typed values are left unchanged. A byte[] default becomes an
     * element-by-element ArrayContent, and anything else becomes RegularContent. valueUpdated is
     * called only after the content is set.
     */
    public void fillValueForSpecialCaseIntegrationTests(Value valueToFill, String paramName, String className) {
        Object object = DefaultValueMap.getDefaultValue(className, paramName);
        if (object != null && List.of(IxnevioType.BASIC, IxnevioType.ARRAY).contains(valueToFill.getIxnevioType())) {
            if (object instanceof byte[] array) {
                valueToFill.setContent(handleByteArrayCase(array));

            } else {
                valueToFill.setContent(RegularContent.create(object));
            }
            valueToFill.valueUpdated();
        }
    }

    /**
     * Keys are element positions, so {7, 9} becomes {0: byte 7, 1: byte 9}; an empty array gives
     * an empty map.
     */
    private ArrayContent handleByteArrayCase(byte[] array) {
        Map<Integer, Value> map = new HashMap<>();
        for (int i = 0; i < array.length; i++) {
            Value v = Value.builder()
                    .valueType("byte")
                    .ixnevioType(IxnevioType.BASIC)
                    .content(RegularContent.create(array[i]))
                    .build();
            map.put(i, v);
        }
        return new ArrayContent(map);
    }

    private void improveSuggestionForReturn(Value returnValue) {
        improveSuggestionForReturn(returnValue, new HashSet<>());
    }

    /**
     * Acts only on UNKNOWN values with no suggestion yet, never on ResponseEntity, and only for
     * non-abstract classes. visitedTypes holds the types on the current recursion chain. When add
     * fails because the type is already being expanded higher up, the nested value is left without
     * suggested content, which ends the recursion for self-referencing types.
     */
    private void improveSuggestionForReturn(Value returnValue, Set<String> visitedTypes) {
        if (returnValue.getIxnevioType() == IxnevioType.UNKNOWN && returnValue.getSuggestedContent() == null
                && !"org.springframework.http.ResponseEntity".equals(returnValue.getValueType())) {
            ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(returnValue.getValueType());
            if (!classWrapper.isAbstract() && visitedTypes.add(returnValue.getValueType())) {
                UnknownObjectContent unknownObjectContent = new UnknownObjectContent(returnValue.getValueType(), new HashMap<>(), true, false);
                returnValue.setSuggestedContent(unknownObjectContent);
                Map<String, String> typeParameterGenericTypeMapping = new HashMap<>();
                TypeVariable<? extends Class<?>>[] typeVariables = classWrapper.getReferenceClass().getTypeParameters();
                // The generic value type is a comma-separated list matched to the type parameters
                // by position, and surplus entries on either side are ignored. For Box<K,V> with
                // "java.lang.String,java.lang.Long", this gives K→String and V→Long.
                if (typeVariables.length > 0 && returnValue.getGenericValueType() != null) {
                    List<String> genericReturnTypes = Arrays.stream(returnValue.getGenericValueType().split(",")).toList();
                    for (int i = 0; i < typeVariables.length && i < genericReturnTypes.size(); i++) {
                        typeParameterGenericTypeMapping.put(typeVariables[i].getName(), genericReturnTypes.get(i));
                    }
                }
                Map<String, Value> propertiesMap = unknownObjectContent.getPropertiesMap();
                // Includes fields that are non-final and either non-private or given a setter. The
                // containsKey check keeps the first field seen for a name, so a repeated name does
                // not overwrite it.
                classWrapper.getFields().stream()
                        .filter(field -> !propertiesMap.containsKey(field.getName()) && !Modifier.isFinal(field.getModifiers())
                                && (!Modifier.isPrivate(field.getModifiers())
                                || classWrapper.getSetterDescriptor(field.getName(), true) != null))
                        .forEach(field -> {
                            String valueType;
                            IxnevioType ixnevioType;
                            // A field declared directly as a type variable, such as "T", takes the
                            // mapped concrete type. Every other field uses its erased canonical
                            // class name.
                            if (typeParameterGenericTypeMapping.containsKey(field.getGenericType().getTypeName())) {
                                valueType = typeParameterGenericTypeMapping.get(field.getGenericType().getTypeName());
                                ixnevioType = IxnevioType.getIxnevioType(valueType);
                            } else {
                                valueType = field.getType().getCanonicalName();
                                ixnevioType = IxnevioType.getIxnevioType(field.getType().getCanonicalName());
                            }
                            Value value = Value.builder().
                                    ixnevioType(ixnevioType)
                                    .valueType(valueType)
                                    .uuid(returnValue.getUuid() + "-" + field.getName())
                                    .build();
                            if (value.getIxnevioType() == IxnevioType.UNKNOWN) {
                                // Nested unknown types are expanded recursively, unless the type
                                // is already being expanded further up the same chain.
                                improveSuggestionForReturn(value, visitedTypes);
                            }
                            propertiesMap.put(field.getName(), value);
                        });
                // Removing the type after expansion lets sibling fields of the same type be
                // expanded again; only repeats along one chain are blocked.
                visitedTypes.remove(returnValue.getValueType());
            }
        }
    }

    /**
     * Matches by substring against implementation names only, not keys. For example, "Page"
     * matches "org.springframework.data.domain.PageRequest".
     */
    public boolean isOneOfDefaultImplementationClass(String targetString) {
        for (String value : defaultImplClass.values()) {
            if (value.contains(targetString)) {
                return true;
            }
        }
        return false;
    }
}
