package ai.ixnevio.core.generator.statements.bean;

import ai.ixnevio.core.common.util.ClassUtil;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The type Object call default test JUnit state data.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ObjectCallDefaultTestJunitStateData extends StateData {
    private String simpleClassName;
    private String varName;
    private final String objectName;
    private final String methodName;

    private final List<String> params;

    private final boolean isGeneric;

    private String generics;

    /**
     * Instantiates a new Object call default test JUnit state data.
     * An array class name with generics moves its "[]" suffix onto the generics.
     */
    public ObjectCallDefaultTestJunitStateData(String simpleClassName, String varName, String objectName,
            String methodName, List<String> params, boolean isGeneric, String declaredType) {
        this.simpleClassName = simpleClassName;
        this.varName = varName;
        this.objectName = objectName;
        this.methodName = methodName;
        this.params = params;
        this.isGeneric = isGeneric;
        // The result must not be null, because equals is called on it just below.
        generics = ClassUtil.extractGenericsForTargetObject(declaredType);
        // For example, "List[]" with generics "<String>" becomes "List" and "<String>[]". When the
        // generics are "<>", the name keeps its suffix.
        if (null != this.simpleClassName && this.simpleClassName.endsWith("[]")
                && !generics.equals("<>")) {
            // Strips only one "[]", so "List[][]" becomes "List[]" while the generics gain one
            // "[]".
            this.simpleClassName = this.simpleClassName.substring(0, this.simpleClassName.length() - 2);
            generics = generics + "[]";
        }
    }

}
