/*
 * Submits tasks to a named, bounded thread pool fetched from ExecutorServiceCreator on every call.
 * All executors that share a name share one pool, and the thread count and queue size of whichever
 * caller asked first are the ones in force. Supplier tasks return a CompletableFuture and Callable
 * tasks a plain Future.
 */
package ai.ixnevio.common.multithreading;

import ai.ixnevio.common.constants.MultithreadingConstants;
import ai.ixnevio.common.exception.IxnevioException;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AsyncTaskExecutor {

    private final String name;
    private final int numberOfThreads;
    private final int queueSize;

    public AsyncTaskExecutor(String name, int numberOfThreads) {
        // Default queue holds 1000 waiting tasks, so with 10 busy threads and 1000 queued the next
        // submission is rejected.
        this(name, numberOfThreads, 1000);
    }

    public AsyncTaskExecutor(String name, int numberOfThreads, int queueSize) {
        this.name = name;
        this.numberOfThreads = numberOfThreads;
        this.queueSize = queueSize;
    }

    public AsyncTaskExecutor(String name) {
        this(name, MultithreadingConstants.EXECUTOR_DEFAULT_NUMBER_THREADS);
    }

    private ExecutorService createExecutorService() {
        final ExecutorService executorService = ExecutorServiceCreator.getExecutorService(name, numberOfThreads, queueSize);
        // A pool that has already been shut down fails fast here with an IxnevioException, rather
        // than rejecting the task inside submit or supplyAsync.
        if (executorService.isShutdown()) {
            throw new IxnevioException("Cannot run tasks as the service is already shutdown");
        }

        return executorService;
    }

    public <T> CompletableFuture<T> executeTaskAsync(Supplier<T> task) {
        final ExecutorService executorService = createExecutorService();
        return CompletableFuture.supplyAsync(task, executorService);
    }

    public <T> Future<T> executeTaskAsync(Callable<T> task) {
        final ExecutorService executorService = createExecutorService();
        return executorService.submit(task);
    }
}
