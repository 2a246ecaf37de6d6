/*
 * Shows that AsyncTaskExecutor instances built with the same name share one pool, whose sizes come
 * from the first construction. A task blocked on a latch takes the only thread and a second task
 * fills the one-place queue. A third submission through a second executor of that name is
 * therefore rejected. Opening the latch then lets both accepted tasks finish.
 */
package ai.ixnevio.common.multithreading;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class AsyncTaskExecutorTest {

    @Test
    void tasksRunOnAPoolSharedByNameWhoseFirstSizeDecidesAndAFullQueueRejects() throws Exception {
        // The latch keeps the pool's single thread busy, so the next task has to wait in the
        // queue.
        CountDownLatch release = new CountDownLatch(1);
        AsyncTaskExecutor small = new AsyncTaskExecutor("async-task-executor-test", 1, 1);
        try {
            CompletableFuture<String> running = small.executeTaskAsync((Supplier<String>) () -> await(release));
            CompletableFuture<String> queued = small.executeTaskAsync((Supplier<String>) () -> "queued");

            // same name, bigger sizes: still the one-thread pool with its one-place queue, which is full
            AsyncTaskExecutor sameName = new AsyncTaskExecutor("async-task-executor-test", 8, 100);
            assertThatThrownBy(() -> sameName.executeTaskAsync((Supplier<String>) () -> "one too many"))
                    .isInstanceOf(RejectedExecutionException.class);

            release.countDown();
            assertThat(running.get(5, TimeUnit.SECONDS)).isEqualTo("released");
            assertThat(queued.get(5, TimeUnit.SECONDS)).isEqualTo("queued");
        } finally {
            // Opening the latch again on the failure path frees the pool thread at once instead of
            // after the five-second wait.
            release.countDown();
        }
    }

    /**
     * Returns "released" whether the latch opened, the wait timed out or the thread was
     * interrupted; the interrupt flag is restored for the caller.
     */
    private static String await(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "released";
    }
}
