/*
 * Keeps one fixed-size ThreadPoolExecutor per module name for the whole JVM. The pool is created
 * on first request with a shutdown hook that removes it and shuts it down at exit. Later requests
 * for that name get the same pool, whatever size they ask for.
 */
package ai.ixnevio.common.multithreading;

import ai.ixnevio.common.constants.MultithreadingConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class ExecutorServiceCreator {

    private final Map<String, ExecutorService> executorServiceMap = Collections.synchronizedMap(new HashMap<>());

    public ExecutorService getExecutorService(String module, int threadCount, int queueSize) {
        // The unlocked check returns existing pools without taking the class lock, and the check
        // is repeated inside the lock so two racing callers create only one pool.
        if (!executorServiceMap.containsKey(module)) {
            synchronized (ExecutorServiceCreator.class) {
                if (!executorServiceMap.containsKey(module)) {

                    // Zero threads falls back to the default count, while a negative count or a
                    // queue size below 1 makes the pool or queue constructor throw
                    // IllegalArgumentException.
                    if (threadCount == 0) {
                        threadCount = MultithreadingConstants.EXECUTOR_DEFAULT_NUMBER_THREADS;
                    }

                    ExecutorService executorService = new ThreadPoolExecutor(
                            threadCount,
                            threadCount,
                            60,
                            TimeUnit.SECONDS,
                            new ArrayBlockingQueue<>(queueSize)
                    );

                    executorServiceMap.put(module, executorService);

                    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                        ExecutorService service = executorServiceMap.remove(module);
                        if (service != null) {
                            ExecutorServiceUtil.shutdown(service);
                        }
                    }));
                }
            }
        }
        return executorServiceMap.get(module);
    }
}
