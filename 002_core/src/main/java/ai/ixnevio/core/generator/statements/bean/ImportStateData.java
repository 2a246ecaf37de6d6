/*
 * Describes one import: the class type, whether it is static, and for static imports the function
 * name.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ImportStateData extends StateData {
    private String classType;
    private boolean isRequired;
    private String staticFunctionName;

    public ImportStateData(String classType, boolean isStatic, String staticFunctionName) {
        this.classType = classType;

        this.isStatic = isStatic;

        // For a non-static import staticFunctionName stays null whatever is passed; isRequired is
        // never set here and starts false.
        if (isStatic) {
            this.staticFunctionName = staticFunctionName;
        }
    }

    public boolean isStatic() {
        return isStatic;
    }

    protected boolean isStatic;
}
