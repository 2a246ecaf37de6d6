/*
 * Pairs a generated variable's reference name with a uuid. Equality and hashing use only the uuid,
 * so two variables with different names but the same uuid are equal, and copy keeps both fields.
 */
package ai.ixnevio.core.generator.variables;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class GeneratorVariable {

    private final String referenceName;

    @EqualsAndHashCode.Include
    private final String uuid;

    public GeneratorVariable(String referenceName, String uuid) {
        this.referenceName = referenceName;
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        return "GeneratorVariable{" + "referenceName='" + referenceName + '\'' + '}';
    }

    public GeneratorVariable copy() {
        return new GeneratorVariable(this.referenceName, this.uuid);
    }
}
