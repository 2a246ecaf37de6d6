/*
 * Wraps one loaded class and answers reflection questions about it: whether a method is a bean
 * getter or setter backed by a same-named field of the same type, field lookup in the class and
 * its superclasses, member modifiers, annotations, Jackson serialized names, and which concrete
 * subtype to instantiate. The constructor takes snapshots of the declared fields, the beanutils
 * property descriptors and each superclass's declared fields, and every instance query reads only
 * those snapshots. Static helpers either load classes through the current execution context's
 * class loader or fetch a wrapper from ClassWrapperCache.
 */
package ai.ixnevio.core.common.util;

import ai.ixnevio.core.context.ExecutionContextHolder;
import ai.ixnevio.core.extractor.input.value.FieldProperties;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.beans.FeatureDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.reflections.Reflections;

@Slf4j
public class ClassWrapper {
    /**
     * Property descriptors from commons-beanutils; empty when introspection failed, which makes
     * every getter or setter query false.
     */
    private final PropertyDescriptor[] descriptors;
    private final Field[] fields;
    /**
     * One array per ancestor, nearest superclass first, with Object excluded; lookups return the
     * first match, so a field in a nearer class shadows one of the same name further up.
     */
    private final List<Field[]> fieldsFromParents;

    @Getter
    private final Class<?> referenceClass;

    /**
     * Name of the annotation member read through getValueFromProxy.
     */
    private static final String VALUE = "value";

    private final ObjectMapper objectMapper;

    /**
     * Package-private, so wrappers are normally obtained through ClassWrapperCache; for class C
     * extends B extends A, fieldsFromParents becomes [B's fields, A's fields].
     */
    ClassWrapper(String className) {
        referenceClass = TypeUtil.loadClass(className);
        objectMapper = new ObjectMapper();
        fields = referenceClass.getDeclaredFields();
        descriptors = loadDescriptors(referenceClass);
        fieldsFromParents = new ArrayList<>();
        Class<?> superClass = referenceClass.getSuperclass();
        // Interfaces and Object itself have a null superclass, which also ends the loop.
        while (superClass != null && !superClass.getCanonicalName().equals("java.lang.Object")) {
            fieldsFromParents.add(superClass.getDeclaredFields());
            superClass = superClass.getSuperclass();
        }
    }

    /**
     * Catches Throwable, so linkage errors during introspection degrade to an empty descriptor
     * array instead of failing construction.
     */
    private PropertyDescriptor[] loadDescriptors(Class<?> referenceClass) {
        try {
            return PropertyUtils.getPropertyDescriptors(referenceClass);
        }catch(Throwable t) {
            log.warn("Error loading descriptors for class {}: {}" , referenceClass.getName(), t.getMessage(), t);
            return new PropertyDescriptor[0];
        }
    }

    /**
     * A read method counts only if a field named after the property exists with exactly the return
     * type's canonical name; for example getName() returning String needs a field "name" declared
     * as String, so computed properties without a backing field are not getters here.
     */
    public boolean isGetter(final String methodName, boolean includeParents) {
        return Arrays.stream(descriptors)
                .anyMatch(pd -> pd.getReadMethod() != null && pd.getReadMethod().getName().equals(methodName) &&
                        hasFieldWithMatchType(pd.getName(), includeParents, pd.getReadMethod().getReturnType().getCanonicalName()));
    }

    /**
     * Same rule as isGetter for write methods, which must also take exactly one parameter whose
     * type matches the field.
     */
    public boolean isSetter(final String methodName, boolean includeParents) {
        return Arrays.stream(descriptors)
                .anyMatch(pd -> pd.getWriteMethod() != null && pd.getWriteMethod().getName().equals(methodName)
                        && pd.getWriteMethod().getParameterTypes().length == 1 &&
                        hasFieldWithMatchType(pd.getName(), includeParents, pd.getWriteMethod().getParameterTypes()[0].getCanonicalName()));
    }

    /**
     * Picks read-method or write-method matching depending on isGetter and returns the
     * descriptor's property name, or null when no descriptor matches; the name is not checked
     * against a field.
     */
    public String getFieldName(final String methodName, boolean includeParents) {
        Predicate<PropertyDescriptor> filter;
        if (isGetter(methodName, includeParents)) {
            filter = pd -> pd.getReadMethod() != null && methodName.equals(pd.getReadMethod().getName());
        } else {
            filter = pd -> pd.getWriteMethod() != null && methodName.equals(pd.getWriteMethod().getName());
        }
        return Arrays.stream(descriptors).filter(filter).map(FeatureDescriptor::getName)
                .findFirst().orElse(null);
    }

    /**
     * Searches own fields first and ancestors only when includeParents is true.
     */
    public boolean hasField(final String name, boolean includeParents) {
        if (Arrays.stream(fields).anyMatch(f -> f.getName().equals(name))) {
            return true;
        }
        if (!includeParents)
            return false;
        for (Field[] parentFields : fieldsFromParents)
            if (Arrays.stream(parentFields).anyMatch(f -> f.getName().equals(name)))
                return true;
        return false;
    }

    public Field getField(final String name, boolean includeParents) {
        Field field = findFieldFromArray(name, this.fields);
        if (field != null) {
            return field;
        }
        if (!includeParents) {
            return null;
        }
        for (Field[] parentFields : fieldsFromParents) {
            Field fieldFromParent = findFieldFromArray(name, parentFields);
            if (fieldFromParent != null) {
                return fieldFromParent;
            }
        }
        return null;
    }

    private Field findFieldFromArray(String name, Field[] fieldsArray) {
        return Arrays.stream(fieldsArray).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * Types are compared by canonical name, so generic arguments are ignored: a List<String> field
     * matches a List return type.
     */
    public boolean hasFieldWithMatchType(final String fieldName, boolean includeParents, final String type) {
        if (isThrowableAndFieldNameIsMessage(referenceClass.getCanonicalName(), fieldName)) {
            return true;
        }
        if (Arrays.stream(fields).anyMatch(candidate ->
                candidate.getName().equals(fieldName) && candidate.getType().getCanonicalName().equals(type)))
            return true;
        if (!includeParents)
            return false;
        for (Field[] parentFields : fieldsFromParents) {
            for (Field f : parentFields) {
                if (f.getName().equals(fieldName) && f.getType().getCanonicalName().equals(type))
                    return true;
                // For a Throwable subclass the message special case is reached here, while
                // scanning Throwable's own fields, and only when includeParents is true.
                if (isThrowableAndFieldNameIsMessage(f.getDeclaringClass().getCanonicalName(), fieldName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Special case: the 'message' property of java.lang.Throwable is treated as a field
     * even though it is exposed through getMessage().
     */
    private static boolean isThrowableAndFieldNameIsMessage(final String className, final String fieldName) {
        return Throwable.class.getCanonicalName().equals(className) && "message".equals(fieldName);
    }

    public boolean isGetterOrSetter(final String methodName, boolean includeParents) {
        return isGetter(methodName, includeParents) || isSetter(methodName, includeParents);
    }

    /**
     * The expected type comes from the field, so a property without a backing field yields null
     * type and no match; read methods with any throws clause are excluded.
     */
    public PropertyDescriptor getGetterDescriptor(final String fieldName, boolean includeParents) {
        final String type = getFieldType(fieldName, includeParents);
        return Arrays.stream(descriptors)
                .filter(pd -> pd.getReadMethod() != null && fieldName.equals(pd.getName())
                        && pd.getReadMethod().getReturnType().getCanonicalName().equals(type)
                        && methodDoesNotHaveExceptionInSignature(pd.getReadMethod()))
                .findFirst().orElse(null);
    }

    public boolean hasAnyGetterMethod() {
        return Arrays.stream(descriptors)
                .anyMatch(pd -> pd.getReadMethod() != null);
    }

    /**
     * Mirrors getGetterDescriptor: single-parameter write method, parameter type equal to the
     * field type, no declared exceptions.
     */
    public PropertyDescriptor getSetterDescriptor(final String fieldName, boolean includeParents) {
        final String type = getFieldType(fieldName, includeParents);
        return Arrays.stream(descriptors)
                .filter(pd -> pd.getWriteMethod() != null && fieldName.equals(pd.getName())
                        && pd.getWriteMethod().getParameterCount() == 1
                        && pd.getWriteMethod().getParameterTypes()[0].getCanonicalName().equals(type)
                        && methodDoesNotHaveExceptionInSignature(pd.getWriteMethod()))
                .findFirst().orElse(null);
    }

    private static boolean methodDoesNotHaveExceptionInSignature(final Method method) {
        return method.getExceptionTypes().length == 0;
    }

    public boolean isAbstract() {
        return Modifier.isAbstract(referenceClass.getModifiers());
    }

    public boolean isInterface() {
        return Modifier.isInterface(referenceClass.getModifiers());
    }

    /**
     * If no property name resolves, hasField receives null, matches nothing and the result is
     * false.
     */
    public boolean methodIsGetterOrSetterAndClassHasGetterAndSetterForField(final String methodName, boolean includeParents) {
        String fieldName = getFieldName(methodName, includeParents);
        return this.isGetterOrSetter(methodName, includeParents) && isFieldAndHasGetterSetter(fieldName, includeParents);
    }

    public boolean isFieldAndHasGetterSetter(final String fieldName, boolean includeParents) {
        if (!hasField(fieldName, includeParents))
            return false;
        return (getGetterDescriptor(fieldName, includeParents) != null)
                && (getSetterDescriptor(fieldName, includeParents) != null);
    }

    /**
     * Looks only at own declared fields and keeps generic arguments, e.g.
     * "java.util.List<java.lang.String>".
     */
    public String getFieldTypeWithGeneric(final String fieldName) {
        Field field = findFieldFromArray(fieldName, fields);
        return field == null ? null : field.getGenericType().getTypeName();
    }

    /**
     * Returns the erased canonical type; with parents included, the nearest declaring class wins.
     */
    public String getFieldType(final String fieldName, boolean includeParents) {
        Field field = findFieldFromArray(fieldName, fields);
        if (field == null && includeParents) {
            for (Field[] parentFields : fieldsFromParents) {
                field = Arrays.stream(parentFields).filter(f -> f.getName().equals(fieldName)).findFirst().orElse(null);
                if (field != null) {
                    break;
                }
            }
        }
        return field == null ? null : field.getType().getCanonicalName();
    }

    /**
     * True whenever any ancestor declares the name, even if the class itself also declares it.
     */
    public boolean isAttributeFromParents(final String attribute) {
        return fieldsFromParents.stream().anyMatch(arrayF -> Arrays.stream(arrayF).anyMatch(f -> f.getName().equals(attribute)));
    }

    /**
     * Checks only fields declared directly on the named class; a missing class or field gives
     * false.
     */
    public static boolean isStaticMember(final String className, final String staticFieldName) {
        try {
            Class<?> clazz =
                    ExecutionContextHolder.get().getClassLoader().loadClass(className);
            Field f = (clazz == null) ? null : clazz.getDeclaredField(staticFieldName);
            return (f != null) && (Modifier.isStatic(f.getModifiers()));
        } catch (ClassNotFoundException | NoSuchFieldException ex) {
            return false;
        }
    }

    /**
     * Unlike the other modifier checks, this one goes through the cache and searches ancestors
     * too; any Throwable is logged and treated as not final.
     */
    public static boolean isFinalMember(final String className, final String fieldName) {
        try {
            ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(className);
            Field matchedField = classWrapper.getField(fieldName, true);
            return (matchedField != null) && (Modifier.isFinal(matchedField.getModifiers()));
        }catch (Throwable e) {
            log.error("Could not load the className:" + className, e);
            return false;
        }
    }

    public static boolean isPublicMember(final String className, final String fieldName) {
        try {
            Class<?> clazz =
                    ExecutionContextHolder.get().getClassLoader().loadClass(className);
            Field f = (clazz == null) ? null : clazz.getDeclaredField(fieldName);
            return (f != null) && Modifier.isPublic(f.getModifiers());
        } catch (ClassNotFoundException | NoSuchFieldException ex) {
            return false;
        }
    }

    public static boolean isPrivateMember(final String className, final String fieldName) {
        try {
            Class<?> clazz =
                    ExecutionContextHolder.get().getClassLoader().loadClass(className);
            Field f = (clazz == null) ? null : clazz.getDeclaredField(fieldName);
            return (f != null) && (Modifier.isPrivate(f.getModifiers()));
        } catch (ClassNotFoundException | NoSuchFieldException ex) {
            return false;
        }
    }

    /**
     * Static fields are left out; each declared-fields array has unique names, so toMap sees no
     * duplicate keys within one array.
     */
    public Map<String, FieldProperties> convertFields() {
        Map<String, FieldProperties> fieldNameAndTypeMap = Arrays.stream(fields)
                .filter(f -> !Modifier.isStatic(f.getModifiers()))
                .map(this::constructFieldProperties)
                .collect(Collectors.toMap(FieldProperties::getName, Function.identity()));
        for (Field[] fieldsFromParent : fieldsFromParents) {
            Map<String, FieldProperties> map = Arrays.stream(fieldsFromParent)
                    .filter(f -> !Modifier.isStatic(f.getModifiers()))
                    .map(this::constructFieldProperties)
                    .collect(Collectors.toMap(FieldProperties::getName, Function.identity()));
            fieldNameAndTypeMap.putAll(map);
        }
        return fieldNameAndTypeMap;
    }

    /**
     * Stores the erased canonical type plus the right element of the pair ClassUtil derives from
     * the full generic type name.
     */
    private FieldProperties constructFieldProperties(final Field f) {
        ImmutablePair<String, String> pair = ClassUtil.extractClassAndGeneric(f.getGenericType().getTypeName());
        return new FieldProperties(
                f.getName(),
                f.getType().getCanonicalName(),
                pair.getValue());
    }

    /**
     * Matches by annotation type name rather than Class identity, and reads only annotations
     * declared directly on the class, not inherited ones.
     */
    public <T extends Annotation> T getAnnotation(final Class<T> clazz) {
        for (Annotation annotation : this.referenceClass.getDeclaredAnnotations()) {
            if (Objects.equals(clazz.getName(), annotation.annotationType().getName())) {
                return (T) annotation;
            }
        }
        return null;
    }

    public <T extends Annotation> T getAnnotation(Annotation[] annotations, final Class<T> clazz) {
        for (Annotation annotation : annotations) {
            if (Objects.equals(clazz.getName(), annotation.annotationType().getName())) {
                return (T) annotation;
            }
        }
        return null;
    }

    /**
     * Method to find a class with default constructor from the set of subtypes for an annotation
     *
     * @return The class with default constructor
     * or the one with the least number of required args,
     * or null if no subtypes are found.
     */
    public Class<?> getFirstClassWithDefaultConstructorOrLeastArgs() {
        Class<?> defaultConstructorClass = null;
        Annotation jsonSubTypes = getAnnotation(JsonSubTypes.class);
        if (jsonSubTypes != null) {
            List<Class<?>> subClazzList = new ArrayList<>();
            try {
                // The JsonSubTypes value is an array of JsonSubTypes.Type annotations; the cast in
                // findClassWithDefaultConstructor relies on that.
                Object subTypes = getValueFromProxy(jsonSubTypes);
                defaultConstructorClass = findClassWithDefaultConstructor(subTypes, subClazzList);
                // If a class with a default constructor is found, return it immediately
                if (defaultConstructorClass != null) {
                    return defaultConstructorClass;
                }
            } catch (NoSuchMethodException e) {
                log.warn("No value method found for annotation.", e);
            } catch (Throwable e) {
                log.warn("Couldn't invoke method on annotation proxy", e);
            }
            // subClazzList holds every subtype inspected before a failure, or all of them when
            // none has a no-argument constructor.
            defaultConstructorClass = findClassWithLeastArgs(subClazzList);
        }
        return defaultConstructorClass;
    }

    // Method to get the value of the annotation from the proxy handler
    private static Object getValueFromProxy(final Annotation annotation) throws Throwable {
        // Relies on annotation instances being java.lang.reflect.Proxy objects; calling the
        // handler directly returns the member's value, and a non-proxy annotation makes
        // getInvocationHandler throw.
        InvocationHandler handler = Proxy.getInvocationHandler(annotation);
        Method method = annotation.annotationType().getMethod(VALUE);
        return handler.invoke(annotation, method, null);
    }

    // Helper method to find a class with a default constructor
    private Class<?> findClassWithDefaultConstructor(Object subTypes, final List<Class<?>> subClazzList) throws Throwable {
        Class<?> resultClass = null;
        // Each subtype is added to the list before its constructor is tested, so the fallback sees
        // every class inspected; getDeclaredConstructor finds a no-argument constructor of any
        // visibility.
        for (Annotation subType : (Annotation[]) subTypes) {
            Object object = getValueFromProxy(subType);
            Class<?> subClass = (Class<?>) object;
            subClazzList.add(subClass);
            try {
                subClass.getDeclaredConstructor();
                resultClass = subClass;
                break;
            } catch (NoSuchMethodException ignored) {
                // Ignored exception, continue to next iteration
            }
        }
        return resultClass;
    }

    // Helper method to find a class with the least number of required args
    private Class<?> findClassWithLeastArgs(final List<Class<?>> subClasses) {
        // Strict less-than means the earlier class wins ties; for subtypes A with at least 2
        // arguments and B with 1, A is taken first, then B replaces it and returns at once.
        // Classes without public constructors count as MAX_VALUE and are never chosen, so the
        // result is null if all lack them.
        int minArgs = Integer.MAX_VALUE;
        Class<?> selectedClass = null;
        for (Class<?> subClass : subClasses) {
            Constructor<?> constructor = findMinimumArgsConstructor(subClass);
            int numArgs = (constructor != null) ? constructor.getParameterCount() : Integer.MAX_VALUE;
            if (numArgs < minArgs) {
                minArgs = numArgs;
                selectedClass = subClass;
                // If a class with only one required arg is found, return it immediately
                if (numArgs == 1) {
                    return selectedClass;
                }
            }
        }
        return selectedClass;
    }

    /**
     * Only public constructors are considered, and null is returned when there are none; sorting
     * by toString fixes the order, because getConstructors returns them in no guaranteed order, so
     * among equal counts the alphabetically first signature wins.
     */
    public <T> Constructor<T> findMinimumArgsConstructor(final Class<T> clazz) {
        Constructor<T> minArgsConstructor = null;
        int minArgs = Integer.MAX_VALUE;
        // Get all public constructors of the class
        Constructor<?>[] constructors = clazz.getConstructors();

        List<Constructor<T>> sortedConstructors = Arrays.asList((Constructor<T>[]) constructors);
        sortedConstructors.sort(Comparator.comparing(Constructor::toString));

        // Iterate through each constructor
        for (Constructor<T> constructor : sortedConstructors) {
            int numArgs = constructor.getParameterCount();
            // Check if the current constructor has fewer arguments than the minimum found so far
            if (numArgs < minArgs) {
                minArgs = numArgs;
                minArgsConstructor = constructor;
            }
        }
        return minArgsConstructor;
    }

    /**
     * Examines every declared constructor, whatever its visibility, and reports whether any one of
     * them is public.
     */
    public boolean hasPublicConstructor() {
        // Get all declared constructors of the class
        Constructor<?>[] constructors = referenceClass.getDeclaredConstructors();

        // Iterate through each constructor to check if it is public
        for (Constructor<?> constructor : constructors) {
            int modifiers = constructor.getModifiers();
            if (Modifier.isPublic(modifiers)) {
                return true; // Found a public constructor
            }
        }
        // If no public constructors found, return false
        return false;
    }

    /**
     * Scans with the reference class's package name as the Reflections prefix, keeps concrete
     * classes that are the reference class or inherit from it, then picks the one with the fewest
     * constructor arguments; ties depend on the set's iteration order.
     */
    public Class<?> findChildClassWithAnnotation(final Class<? extends Annotation> annotation) {
        String packageNameString = referenceClass.getPackageName();
        String parentClass = referenceClass.getName();
        Reflections reflections = new Reflections(packageNameString);
        Set<Class<?>> annotatedClasses = reflections.getTypesAnnotatedWith(annotation);
        List<Class<?>> resultClasses = new ArrayList<>();
        for (Class<?> annotatedClass : annotatedClasses)
            if (ClassUtil.isSecondClassInheritsFromFirstOrSame(parentClass, annotatedClass.getName())) {
                if (!(annotatedClass.isInterface() || Modifier.isAbstract(annotatedClass.getModifiers())))
                    resultClasses.add(annotatedClass);
            }

        return findClassWithLeastArgs(resultClasses);
    }

    /**
     * Returns null for a field Jackson's default introspection does not treat as a property.
     * Otherwise it returns the JsonProperty value when that annotation is present, readable and non-empty,
     * else Jackson's own property name.
     */
    public String getSerializedNameForField(final String fieldName) {
        TypeFactory typeFactory = objectMapper.getTypeFactory();
        // Uses a default ObjectMapper, so only Jackson's default visibility and naming rules
        // decide which fields become properties.
        List<BeanPropertyDefinition> properties = objectMapper.getSerializationConfig()
                .introspect(typeFactory.constructType(referenceClass)).findProperties();

        BeanPropertyDefinition property = properties.stream().filter(propertyDefinition ->
                        propertyDefinition.hasField() && propertyDefinition.getField().getName().equals(fieldName))
                .findFirst().orElse(null);

        if (property == null) {
            return null;
        } else {
            Field field = property.getField().getAnnotated();
            if (field != null) {
                Annotation annotation = this.getAnnotation(field.getDeclaredAnnotations(), JsonProperty.class);
                try {
                    if (annotation != null) {
                        // An empty or unreadable JsonProperty value falls through to Jackson's
                        // property name.
                        Object value = getValueFromProxy(annotation);
                        if (value instanceof String name && !name.isEmpty()) {
                            return name;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            return property.getName();
        }
    }

    /**
     * Only fields declared on this class; Stream.toList returns an unmodifiable list.
     */
    public List<Field> getFields() {
        return Arrays.stream(this.fields).toList();
    }

    /**
     * A public field is read directly; a non-public one is read through a matching exception-free
     * getter when there is one, otherwise via setAccessible. Returns null when no field of that
     * name exists in the enum or its ancestors, or when reading throws.
     */
    public static Object getEnumAttribute(final String enumType, final Enum<?> enumValue, final String attributeName) {
        ClassWrapper classWrapper = ClassWrapperCache.getInstance().getClassWrapper(enumType);
        Field matchedField = classWrapper.getField(attributeName, true);
        if (matchedField != null) {
            try {
                if (!Modifier.isPublic(matchedField.getModifiers())) {
                    PropertyDescriptor getterDescriptor = classWrapper.getGetterDescriptor(attributeName, true);
                    if (getterDescriptor != null) {
                        Method getterMethod = getterDescriptor.getReadMethod();
                        return getterMethod.invoke(enumValue);
                    }
                    matchedField.setAccessible(true);
                    return matchedField.get(enumValue);
                } else {
                    return matchedField.get(enumValue);
                }
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * EqualsBuilder compares the arrays element by element; objectMapper is left out, and hashCode
     * uses the same four members.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof ClassWrapper that)) return false;

        return new EqualsBuilder().append(this.descriptors, that.descriptors).append(this.fields, that.fields)
                .append(this.fieldsFromParents, that.fieldsFromParents)
                .append(this.referenceClass, that.referenceClass).isEquals();
    }


    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(this.descriptors).append(this.fields)
                .append(this.fieldsFromParents).append(this.referenceClass).toHashCode();
    }

    /**
     * Returns the field name when it is public on this class, else "getX()" for a public getter
     * with the same type (private id with public getId() gives "getId()"), else an empty string.
     */
    public String getFieldOrGetterName(final String fieldName) {
        if (isPublicMember(referenceClass.getName(), fieldName)) {
            return fieldName;
        }
        PropertyDescriptor getterDescriptor = getGetterDescriptor(fieldName, true);
        if (getterDescriptor != null) {
            Method getterMethod = getterDescriptor.getReadMethod();
            if (getterMethod != null && Modifier.isPublic(getterMethod.getModifiers())) {
                return getterMethod.getName() + "()";
            }
        }
        return "";
    }
}
