/*
 * Holds a class name, variable base name, real-calls flag and path identifier, all fixed at
 * construction. Lombok generates getters but no setters, and equals/hashCode include StateData.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class TryCatchStateData extends StateData {

    private final String className;
    private final String variableBaseName;
    private final boolean needRealCalls;
    private final String pathIdentifier;

    public TryCatchStateData(String className, String variableBaseName, boolean needRealCalls, String pathIdentifier) {
        this.className = className;
        this.variableBaseName = variableBaseName;
        this.needRealCalls = needRealCalls;
        this.pathIdentifier = pathIdentifier;
    }

}
