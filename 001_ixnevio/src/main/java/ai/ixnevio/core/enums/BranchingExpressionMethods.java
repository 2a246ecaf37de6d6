/*
 * Maps stream-style method names to constants, so callers can test whether a called method name is
 * one of them and get its constant. A static HashMap keyed by each constant's name string is
 * filled once when the enum loads, which makes both lookups single map reads.
 */
package ai.ixnevio.core.enums;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import lombok.Getter;

@Getter
public enum BranchingExpressionMethods {

    DEFAULT("default"),
    ALL_MATCH("allMatch"),
    ANY_MATCH("anyMatch"),
    COLLECT("collect"),
    DISTINCT("distinct"),
    DROP_WHILE("dropWhile"),
    FILTER("filter"),
    FIND_FIRST("findFirst"),
    FIND_ANY("findAny"),
    FLAT_MAP("flatMap"),
    FOR_EACH("forEach"),
    FOR_EACH_ORDERED("forEachOrdered"),
    LIMIT("limit"),
    MAX("max"),
    MIN("min"),
    MAP("map"),
    NONE_MATCH("noneMatch"),
    SKIP("skip"),
    TAKE_WHILE("takeWhile"),
    TO_ARRAY("toArray"),
    EQUALS("equals"),
    ;

    private final String methodName;

    BranchingExpressionMethods(String methodName) {
        this.methodName = methodName;
    }

    private static final Map<String, BranchingExpressionMethods> enumMap = new HashMap<>();

    static {
        // Runs after every constant exists. Because "default" is a key too,
        // isBranchingExpressionMethod("default") returns true.
        Stream.of(values()).forEach(method -> enumMap.put(method.methodName, method));
    }

    public static boolean isBranchingExpressionMethod(String methodName) {
        return enumMap.containsKey(methodName);
    }

    /**
     * An unknown or null name falls back to DEFAULT rather than null.
     */
    public static BranchingExpressionMethods getBranchingExpressionMethod(String methodName) {
        return enumMap.getOrDefault(methodName, DEFAULT);
    }
}
