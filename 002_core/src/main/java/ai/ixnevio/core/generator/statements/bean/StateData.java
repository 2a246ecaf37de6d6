/*
 * Abstract base of the state data beans; isEmpty returns false unless overridden.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;

@Data
public abstract class StateData {
    public boolean isEmpty() {
        return false;
    }
}
