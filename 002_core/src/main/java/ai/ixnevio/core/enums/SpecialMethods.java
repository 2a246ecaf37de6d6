/*
 * Names three String-style methods that can be recognised by name.
 */
package ai.ixnevio.core.enums;

import java.util.Arrays;

public enum SpecialMethods {
    EQUALS("equals"),
    CONTAINS("contains"),
    STARTS_WITH("startsWith");

    private final String methodName;

    SpecialMethods(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Exact, case-sensitive name match. A null name matches nothing and returns false.
     */
    public static boolean isSpecialMethod(String name) {
        return Arrays.stream(SpecialMethods.values())
                .filter(e -> e.methodName.equals(name))
                .findFirst()
                .isPresent();
    }
}
