/*
 * Hands out variable-like names that are unique within one generator instance. Each name is a base
 * key, taken from a type or given directly, plus a running count kept per key in mapValuesCreated.
 * generateUnusedUuid then retries until the candidate is absent from setAllUuidCreated, which also
 * holds names registered through addUuidUsed. Reserved words get a trailing 1 before counting, so
 * they are never returned bare.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.common.util.ClassUtil;
import ai.ixnevio.core.common.util.TypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

public class UuidGenerator {

    /**
     * Count of names drawn so far for each base key. Both candidate generators share it, so a
     * type-derived key and an explicit key that coincide continue one sequence.
     */
    private final Map<String, Integer> mapValuesCreated = new HashMap<>();

    private final Set<String> setAllUuidCreated = new HashSet<>();
    /**
     * Base keys that must not appear bare. A match becomes key plus "1" before counting, so
     * "result" yields "result1" and then "result12".
     */
    private static final List<String> reservedUuids = new ArrayList<>();
    static {
        reservedUuids.add("expectedResult");
        reservedUuids.add("target");
        reservedUuids.add("uniqueUuid");
        reservedUuids.add("result");
        reservedUuids.add("elements");
    }

    public String generateWithType(String returnType, String prefix) {
        return generateUnusedUuid(UuidGenerator::generateUuidWithType, returnType, prefix);
    }

    public String generateWithKey(String key) {
        return generateUnusedUuid(UuidGenerator::generateUuidWithKey, key, null);
    }

    String generateUnusedUuid(UuidCandidateGenerator candidateGenerator, String returnType, String prefix) {
        String uuid = candidateGenerator.generate(mapValuesCreated, returnType, prefix);
        // Each generate call raises the count for its key, so a taken name is followed by the next
        // number; if "item" was registered, the first candidate "item" is rejected and "item2" is
        // returned.
        while (setAllUuidCreated.contains(uuid)) {
            uuid = candidateGenerator.generate(mapValuesCreated, returnType, prefix);
        }
        setAllUuidCreated.add(uuid);
        return uuid;
    }

    public void addUuidUsed(String uuid) {
        setAllUuidCreated.add(uuid);
    }

    interface UuidCandidateGenerator {
        String generate(Map<String,Integer> mapValuesCreated, String returnType, String prefix);
    }

    public static String generateUuidWithType(Map<String,Integer> mapValuesCreated, String type, String prefix) {
        if (type == null) {
            type = "null";
        }
        ImmutablePair<String, String> typePair = ClassUtil.extractClassAndGeneric(type);
        String classType = typePair.getLeft();
        // Array types lose their brackets and gain an "Array" suffix before the simple name is
        // taken.
        if (TypeUtil.isArray(classType)) {
            classType = classType.replace("[]", "").concat("Array");
        }
        String className = ClassUtil.extractClassName(classType);
        if (className.contains(".")) {
            className = className.replace(".", "");
        }
        String key = prefix == null ? StringUtils.uncapitalize(className) : prefix. concat(className);
        if (reservedUuids.contains(key)) {
            key = key + "1";
        }
        Integer integer = mapValuesCreated.get(key);
        integer = integer == null ? 1 : integer + 1;
        mapValuesCreated.put(key, integer);
        // The first name for a key carries no number unless the type is a basic primitive, which
        // is numbered from 1.
        final String integerStr = integer == 1 && ! TypeUtil.isBasicPrimitiveType(typePair.getLeft()) ? "" : String.valueOf(integer);
        return key + integerStr;
    }

    public static String generateUuidWithKey(Map<String, Integer> mapValuesCreated, String key, String prefix) {
        if (reservedUuids.contains(key)) {
            key = key + "1";
        }
        Integer integer = mapValuesCreated.get(key);
        integer = integer == null ? 1 : integer + 1;
        mapValuesCreated.put(key, integer);
        final String integerStr = integer == 1 ? "" : String.valueOf(integer);
        return key + integerStr;
    }

    public static String addSuffixAnyToUuid(String uuid) {
        return uuid + "-any";
    }


    public static String addSuffixChangedToUuid(String uuid) {
        return  uuid + "-changed";
    }
}
