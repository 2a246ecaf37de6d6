/*
 * Lombok bean pairing a type string with a target name; its equals and hashCode also call
 * StateData's.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class TargetStateData extends StateData {
    private String type;
    private String targetName;

    public TargetStateData(String type, String targetName) {
        this.type = type;
        this.targetName = targetName;
    }
}
