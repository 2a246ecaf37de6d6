/*
 * Names a small set of methods (equals, contains, startsWith) and tells whether a given method
 * name is one of them.
 */
package ai.ixnevio.core.enums;

import java.util.Arrays;
import java.util.Optional;

public enum SpecialMethods {

    EQUALS("equals"),
    CONTAINS("contains"),
    STARTS_WITH("startsWith"),
    ;

    private final String methodName;

    SpecialMethods(String methodName) {
        this.methodName = methodName;
    }

    /**
     * The match is exact and case-sensitive, and a null or unknown name gives false.
     */
    public static boolean isSpecialMethod(String methodName) {
        Optional<SpecialMethods> specialMethod = Arrays.stream(SpecialMethods.values()).filter(v -> v.methodName.equals(methodName)).findFirst();
        return specialMethod.isPresent();
    }
}
