/*
 * Produces readable identifiers made of an optional method-name prefix, an uncapitalized class
 * name and a counter, with one counter per prefix-and-class key. Every id that generate returns or
 * that addUuidUsed registers goes into a set, and generate keeps drawing new counter values until
 * it gets one not in that set.
 */
package ai.ixnevio.core.parser.asm.instruction.util;

import ai.ixnevio.core.common.util.ClassUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UuidGenerator {
    private final Map<String, Integer> mapValuesCreated = new HashMap<>();
    private final Set<String> setAllUuidCreated = new HashSet<>();

    public String generate(String type, String methodName) {
        String uuid = generateUuid(mapValuesCreated, type, methodName);
        while(setAllUuidCreated.contains(uuid)) {
            uuid = generateUuid(mapValuesCreated, type, methodName);
        }
        setAllUuidCreated.add(uuid);
        return uuid;
    }

    public void addUuidUsed(String uuid) {
        setAllUuidCreated.add(uuid);
    }

    /**
     * The map key joins method and class names without a separator, while the result puts an
     * underscore after the method name. If the class part reduces to List and the method is run,
     * the first call stores 1 under runlist and returns run_list1, and the next call returns
     * run_list2.
     */
    public static String generateUuid(Map<String, Integer> mapNumbers, String type, String methodName) {
        final String className = StringUtils.uncapitalize(ClassUtil.extractClassName(ClassUtil.extractClassAndGeneric(type).getLeft()));
        String classNameWithPrefix = methodName != null ? (methodName + className) : className;
        final Integer currentValue = mapNumbers.get(classNameWithPrefix);
        final Integer newValue = currentValue == null ? 1 : currentValue + 1;
        mapNumbers.put(classNameWithPrefix, newValue);
        return (methodName != null ? (methodName + "_") : "") + className + newValue;
    }
}
