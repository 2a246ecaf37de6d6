/*
 * Hands out fixed-size thread pools. Each call creates a new pool until two exist, and after that
 * calls alternate between those two. Pools are kept in a shared synchronized list, with a separate
 * count beside it. Every call holds the class lock, so the count check, the list and the index
 * stay consistent across callers. Each new pool registers a JVM shutdown hook that takes it out of
 * the list, lowers the count and shuts it down through ExecutorServiceUtil.
 */
package ai.ixnevio.core.common.multithreading;

import ai.ixnevio.common.multithreading.ExecutorServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExecutorProvider {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorProvider.class);

    private static final AtomicInteger poolCount = new AtomicInteger(0);
    private static final List<ExecutorService> executors = Collections.synchronizedList(new ArrayList<>());
    private static volatile int nextIndex = 0;

    public static ExecutorService acquireExecutor() {
        synchronized (ExecutorProvider.class) {
            // Once two pools exist, calls go round-robin: nextIndex moves from 0 to 1 and returns
            // the second pool, then moves back to 0 and returns the first, and so on.
            if (poolCount.get() == 2) {
                nextIndex = (nextIndex + 1) % 2;
                return executors.get(nextIndex);
            } else {
                // The pool has four core and four maximum threads and a queue bounded at 1000
                // tasks, so with the default abort policy any task past that limit is rejected
                // with RejectedExecutionException.
                ThreadPoolExecutor executor = new ThreadPoolExecutor(
                        4,
                        4, 60L, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<>(1000)
                );
                executors.add(executor);
                poolCount.incrementAndGet();
                //Shutdown hook removes the executor from the list
                Thread shutdownHook = new Thread(() -> {
                    executors.remove(executor);
                    poolCount.decrementAndGet();
                    ExecutorServiceUtil.shutdown(executor);
                });
                // The hook runs only at JVM exit, so the list and the count stay unchanged while
                // the program is running.
                Runtime.getRuntime().addShutdownHook(shutdownHook);
                return executor;
            }
        }
    }

    private ExecutorProvider() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
