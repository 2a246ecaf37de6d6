/*
 * Abstract base of statement data whose deduplication hook returns false.
 */
package ai.ixnevio.core.generator.statements.bean;

import lombok.Data;

@Data
public abstract class StateData {

    public boolean deduplicateRenderedStatement() {
        return false;
    }
}
