/*
 * On each change of a model value, copies the model into one fixed target value using the given
 * class loader, then announces the target's update onward.
 */
package ai.ixnevio.core.extractor.input.value;

import java.util.Set;

public class CopySuggestedContentValueListener implements ValueListener {
    private final ClassLoader classLoader;
    private final Value valueCopied;

    public CopySuggestedContentValueListener(ClassLoader classLoader, Value valueCopied) {
        this.classLoader = classLoader;
        this.valueCopied = valueCopied;
    }

    @Override
    public void valueChanged(Value model, Boolean wasUpdated, Set<Value> visitedValues) {
        // The target is marked visited before copying, so a cycle of listeners that leads back
        // here stops instead of recursing.
        if (!visitedValues.contains(valueCopied)) {
            visitedValues.add(valueCopied);
            this.valueCopied.copy(classLoader, model);
            this.valueCopied.valueUpdated(wasUpdated, visitedValues);
        }
    }

    @Override
    public boolean wantToListenContentValues() {
        return false;
    }
}
