/*
 * Runs suppliers asynchronously and returns CompletableFutures. The pool comes from
 * ExecutorProvider and is acquired lazily on the first call, then kept for every later call.
 */
package ai.ixnevio.core.common.multithreading;

import ai.ixnevio.core.common.exception.IxnevioException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AsyncTaskRunner {
    private static final Logger logger = LoggerFactory.getLogger(AsyncTaskRunner.class);

    /**
     * The field is volatile so that double-checked locking publishes a fully assigned reference to
     * other threads.
     */
    private static volatile ExecutorService executor;

    /**
     * Concurrent first calls are serialized on the class lock, so this class acquires exactly one
     * pool.
     */
    private static void ensureExecutor() {
        if (executor == null) {
            synchronized (AsyncTaskRunner.class) {
                if (executor == null) {
                    executor = ExecutorProvider.acquireExecutor();
                }
            }
        }
    }

    public static <T> CompletableFuture<T> runAsync(Supplier<T> supplier) {
        ensureExecutor();
        // Once the pool is shut down, for example by the shutdown hook, this fails with
        // IxnevioException instead of letting the executor reject the task.
        if (executor.isShutdown()) {
            throw new IxnevioException("Cannot run tasks as the service is already shutdown");
        }
        // An exception thrown by the supplier completes the future exceptionally rather than
        // surfacing here.
        return CompletableFuture.supplyAsync(supplier, executor);
    }

    private AsyncTaskRunner() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
