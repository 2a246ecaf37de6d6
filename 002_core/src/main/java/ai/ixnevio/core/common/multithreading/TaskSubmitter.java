/*
 * Submits Callables to a pool that is acquired lazily from ExecutorProvider. It holds a reference
 * separate from AsyncTaskRunner's, so the two classes may receive different pools from the
 * provider or the same one.
 */
package ai.ixnevio.core.common.multithreading;

import ai.ixnevio.core.common.exception.IxnevioException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TaskSubmitter {
    private static final Logger logger = LoggerFactory.getLogger(TaskSubmitter.class);

    private static volatile ExecutorService executor;

    /**
     * This method is public, so callers can acquire the pool before their first submit.
     */
    public static void ensureExecutor() {
        if (executor == null) {
            synchronized (TaskSubmitter.class) {
                if (executor == null) {
                    executor = ExecutorProvider.acquireExecutor();
                }
            }
        }
    }

    public static <T> Future<T> submit(Callable<T> task) {
        ensureExecutor();
        // Fails fast with IxnevioException once the pool has been shut down, for example at JVM
        // exit.
        if (executor.isShutdown()) {
            throw new IxnevioException("Cannot run tasks as the service is already shutdown");
        }
        // An exception thrown by the task comes back from Future.get wrapped in
        // ExecutionException; a full queue makes this call throw RejectedExecutionException.
        return executor.submit(task);
    }

    private TaskSubmitter() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
