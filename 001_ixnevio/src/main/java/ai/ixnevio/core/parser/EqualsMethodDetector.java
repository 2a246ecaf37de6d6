/*
 * Decides whether a value's type can be compared with equals, by its Ixnevio type and, for other
 * classes, through reflection. Basic, array and null values count as comparable, and void values
 * never do. A collection counts when each of its element types overrides equals, or when its
 * suggested content holds no meaningful elements. The class-name check can be called directly.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.extractor.input.value.content.CollectionContent;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

@Singleton
public class EqualsMethodDetector {
    public boolean isEqualsMethodPresent(Value value) {
        String className = value.getValueType();
        return switch (value.getIxnevioType()) {
            case BASIC, ARRAY, NULL -> true;
            case VOID -> false;
            case COLLECTION -> isEqualsMethodPresentForCollection(value);
            default -> isEqualsMethodPresent(className);
        };
    }

    /**
     * For a map, the left part of the extracted pair is split into its generic classes; otherwise
     * that left part is taken as one type.
     */
    private boolean isEqualsMethodPresentForCollection(Value valueExpectedToBeReturned) {
        ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(valueExpectedToBeReturned.getGenericValueType());
        Set<String> typeSet = new HashSet<>();
        if (TypeUtil.isMap(valueExpectedToBeReturned.getValueType())) {
            typeSet.addAll(ClassUtil.extractGenericsClasses(typePair.getLeft()));
        } else {
            typeSet.add(typePair.getLeft());
        }
        return isEqualsMethodPresent(typeSet, valueExpectedToBeReturned);
    }

    /**
     * Basic and array types are skipped. When some type lacks equals, the value still counts as
     * comparable if its suggested content is a collection whose elements are all UNKNOWN with no
     * content; an empty collection passes, since allMatch on nothing is true.
     */
    private boolean isEqualsMethodPresent(Set<String> typeSet, Value valueExpectedToBeReturned) {
        boolean allTypesHaveEquals = true;
        for(String typeName : typeSet) {
            if(!(TypeUtil.isBasicType(typeName) || TypeUtil.isArray(typeName))) {
                allTypesHaveEquals = allTypesHaveEquals && isEqualsMethodPresent(typeName);
            }
        }

        if(!allTypesHaveEquals && valueExpectedToBeReturned.getSuggestedContent() instanceof CollectionContent collectionContent) {
            return collectionContent.getValues().stream().allMatch(v -> v.getIxnevioType() == IxnevioType.UNKNOWN && v.getSuggestedContent() == null);
        }
        return allTypesHaveEquals;
    }

    /**
     * Blank or unloadable class names give false. A one-parameter public equals must exist,
     * including inherited ones, and equals(Object) must be declared by a class other than Object
     * itself. If getMethod finds no equals(Object), an IllegalStateException is thrown.
     */
    public boolean isEqualsMethodPresent(String className) {
        if (StringUtils.isBlank(className)) return false;

        Class<?> returnClass = ClassUtil.getClass(className);
        if (returnClass == null) return false;

        boolean equalsMethodPresent = Arrays.stream(returnClass.getMethods())
            .anyMatch(method -> method.getName().equals("equals") && method.getParameterCount() == 1);
        try {
            if (equalsMethodPresent) {
                equalsMethodPresent = !returnClass.getMethod("equals", Object.class).getDeclaringClass().equals(Object.class);
            }
            return equalsMethodPresent;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Equals method not found");
        }
    }
}
