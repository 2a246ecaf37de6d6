/*
 * Shared helpers for creators whose YAML lists elements as "REF uuid" strings. One helper turns
 * those references into values through the context's cached value translator. The other produces
 * the UUID/type pairs that announce each element's type before parsing.
 */
package ai.ixnevio.core.input.translator.internal.creator.variable;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.extractor.input.value.Value;
import ai.ixnevio.core.input.translator.context.CachedValueTranslator;
import ai.ixnevio.core.input.translator.context.TranslatorContext;
import ai.ixnevio.core.input.translator.context.UuidTypeCache;
import ai.ixnevio.core.input.translator.context.UuidTypePair;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

public abstract class VariableContainerAbstractCreator implements VariableCreator {

    protected List<Value> parseValues(TranslatorContext context, List<String> elementsList, String defaultType) {
        UuidTypeCache uuidTypeCache = context.getUuidTypeCache();
        CachedValueTranslator valueTranslator = context.getValueTranslator();
        // The result keeps the order of the element list, one value per reference.
        return elementsList.stream().map(v -> {
            String refUuid = v.replace("REF ", ""); // v: REF uuid
            UuidTypePair uuidTypePair = uuidTypeCache.get(refUuid);
            // A cached pair marked as a null value gives way to defaultType, which may itself be
            // null.
            return valueTranslator.createValueWithCache(uuidTypePair.isNullValue() ? defaultType : uuidTypePair.getFullClassName(), refUuid);
        }).toList();
    }

    /**
     * Every element receives the same type, the container's generic type. Without one, each
     * element is typed java.lang.Object with no generic part.
     */
    protected List<UuidTypePair> toUuidTypePairContainer(TranslatorContext context, List<String> elements, String genericType) {
        return elements.stream().map(value -> {
            String refUuid = value.replace("REF ", ""); // v: REF uuid
            String classTypeTypeForItem;
            String genericTypeForItem = null;
            if(genericType != null) {
                // The generic type arrives in short form and is resolved to its full name before
                // being split into class and generic parts.
                ImmutablePair<String, String> pairType = ClassUtil.extractClassAndGeneric(context.getImportsHandler().getGenericType(genericType));
                classTypeTypeForItem = pairType.getLeft();
                genericTypeForItem = pairType.getRight();
            } else {
                classTypeTypeForItem = "java.lang.Object";
            }
            return new UuidTypePair(refUuid, classTypeTypeForItem, genericTypeForItem);
        }).toList();
    }
}
