package ai.ixnevio.core.common.util;

public final class AsyncTaskUtil {

    /**
     * Find the number of CPU cores of the JVM run time
     *
     * @return returns the number of CPU cores available
     */
    public static int getCPUCores() {
        // Queried on every call, because the JVM may report a different count over its lifetime.
        return Runtime.getRuntime()
            .availableProcessors();
    }

    private AsyncTaskUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
