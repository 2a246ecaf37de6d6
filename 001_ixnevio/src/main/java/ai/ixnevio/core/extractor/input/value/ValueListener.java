/*
 * Callback that receives a changed Value and its related values; content values are accepted
 * unless overridden.
 */
package ai.ixnevio.core.extractor.input.value;

import java.util.Set;

public interface ValueListener {

    void valueChanged(Value value, Boolean isContent, Set<Value> related);

    default boolean wantToListenContentValues() {
        return true;
    }

}
