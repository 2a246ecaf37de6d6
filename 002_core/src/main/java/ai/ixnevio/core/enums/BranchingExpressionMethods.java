/*
 * Lists Stream method names and looks them up by name through a map that is filled once when the
 * class loads.
 */
package ai.ixnevio.core.enums;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public enum BranchingExpressionMethods {
    /**
     * DEFAULT is the fallback for unknown names. Its own name "default" is also in the map, so
     * isBranchingExpressionMethod("default") returns true.
     */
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
    TO_ARRAY("toArray");
    private final String methodName;
    private static final Map<String, BranchingExpressionMethods> enumMap;

    static {
        enumMap = new HashMap<>();
        // Keys are the method names, e.g. "flatMap" maps to FLAT_MAP. Lookups are case-sensitive.
        Stream.of(values()).forEach(method -> enumMap.put(method.methodName, method));
    }


    BranchingExpressionMethods(String methodName) {
        this.methodName = methodName;
    }

    public static boolean isBranchingExpressionMethod(String name) {
        return enumMap.containsKey(name);
    }

    public static BranchingExpressionMethods getBranchingExpressionMethod(String name) {
        // An unknown name, or null, gives DEFAULT rather than null.
        return enumMap.getOrDefault(name, DEFAULT);
    }

    public String getMethodName() {
        return methodName;
    }
}
