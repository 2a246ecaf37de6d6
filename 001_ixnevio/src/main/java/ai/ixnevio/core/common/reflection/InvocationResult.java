/*
 * Holds the outcome of a reflective call: the returned value, possibly null, and whether the call
 * completed without failure.
 */
package ai.ixnevio.core.common.reflection;

public class InvocationResult {
    private final Object value;
    private final boolean success;

    public InvocationResult(Object value, boolean success) {
        this.value = value;
        this.success = success;
    }

    public Object getValue() {
        return value;
    }

    public boolean isSuccess() {
        return success;
    }
}
