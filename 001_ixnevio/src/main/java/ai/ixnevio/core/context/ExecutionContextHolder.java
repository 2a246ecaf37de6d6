/*
 * Binds a ContextWrapper to the current thread. Outside the plugin, a read with nothing set falls
 * back to a test context on the system class loader; inside the plugin it throws
 * IllegalStateException.
 */
package ai.ixnevio.core.context;

public class ExecutionContextHolder {

    private ExecutionContextHolder() {}

    /**
     * A plain ThreadLocal, so child threads do not inherit the value.
     */
    private static final ThreadLocal<ContextWrapper> contextThreadLocal = new ThreadLocal<>();

    public static void setForLocalTests() {
        set(new ContextWrapper("test", ClassLoader.getSystemClassLoader()));
    }

    public static void set(ContextWrapper contextWrapper) {
        contextThreadLocal.set(contextWrapper);
    }

    public static ContextWrapper get() {
        ContextWrapper contextWrapper = contextThreadLocal.get();
        // Outside the plugin a default context is created on demand.
        if (contextWrapper == null && !CallingContext.isPlugin()) {
            // The fallback stays bound, so later reads on this thread reuse it until remove is
            // called.
            setForLocalTests();
            return contextThreadLocal.get();
        }

        if (contextWrapper == null) {
            throw new IllegalStateException("Classloader was not set for this thread");
        }
        return contextWrapper;
    }

    /**
     * Pairing each set with remove keeps pooled threads from carrying a stale context into later
     * work.
     */
    public static void remove() {
        contextThreadLocal.remove();
    }
}
