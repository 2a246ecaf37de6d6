/*
 * Caches Value objects by uuid, so every request for a uuid returns one shared instance until
 * clear() is called; TranslatorContext.startPathConversion calls it.
 */
package ai.ixnevio.core.input.translator.context;

import ai.ixnevio.core.common.util.TypeUtil;
import ai.ixnevio.core.extractor.input.value.IxnevioType;
import ai.ixnevio.core.extractor.input.value.Value;

import java.util.HashMap;
import java.util.Map;

public class CachedValueTranslator {

    private final Map<String, Value> valueCache = new HashMap<>();


    /**
     * The first call for a uuid sets its type. Later calls return the cached Value and ignore the
     * type arguments they pass.
     */
    public Value createValueWithCache(String type, String genericType, String uuid) {
        return valueCache.computeIfAbsent(uuid, key ->
                createValueWithoutCache(type, genericType, key));
    }

    /**
     * Same as above, but a cached Value with no value type gets this call's type filled in.
     */
    public Value createValueWithCache(String type, String uuid) {
        Value value = valueCache.computeIfAbsent(uuid, key ->
                createValueWithoutCache(type, null, key));
        if (value.getValueType() == null) {
            value.setValueType(type);
        }
        return value;
    }

    /**
     * Basic types are created with kind BASIC and all other types with kind NULL. In both cases
     * the second constructor argument is null.
     */
    public Value createValueWithoutCache(String type, String genericType, String uuid) {
        Value value;
        if (TypeUtil.isBasicType(type)) {
            value = new Value(IxnevioType.BASIC, null, type, genericType);
        } else {
            value = new Value(IxnevioType.NULL, null, type, genericType);
        }
        value.setUuid(uuid);
        return value;
    }

    /**
     * The first value added for a uuid wins; adding again for the same uuid does not replace it.
     */
    public void addValue(String uuid, Value value) {
        valueCache.computeIfAbsent(uuid, key -> value);
    }

    public void clear() {
        valueCache.clear();
    }

    public Value getValue(String uuid) {
        return valueCache.getOrDefault(uuid, null);
    }
}
