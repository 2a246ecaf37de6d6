/*
 * Listener that mirrors a changed value into one fixed target value and then propagates the
 * target's own update to its listeners.
 */
package ai.ixnevio.core.extractor.input.value;

import java.util.Set;

public class CopySuggestedContentValueListener implements ValueListener {
    private final Value valueCopied;
    public  CopySuggestedContentValueListener(Value valueCopied) {
        this.valueCopied = valueCopied;
    }
    @Override
    public void valueChanged(Value value, Boolean responseRetrieved, Set<Value> visitedValues) {
        // The shared visited set stops cycles: a target already reached during this propagation is
        // skipped, so listeners that point at each other do not loop.
        if (!visitedValues.contains(valueCopied)) {
            visitedValues.add(valueCopied);
            valueCopied.copy(value);
            valueCopied.valueUpdated(responseRetrieved, visitedValues);
        }
    }

    @Override
    public boolean wantToListenContentValues() {
        return false;
    }
}
