package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.common.multithreading.AsyncTaskExecutor;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps for running LLM test generation tasks: size the executor, wait, fail on any task
 * error, then gather the results.
 */
public abstract class AbstractTestGenerationStrategy implements TestGenerationStrategy {

    public static final String LLM_FULL_TEST_GENERATION = "llm_full_test";

    /**
     * Waits for the completion of the provided collection of asynchronous tasks.
     *
     * @param tasks the collection of {@link CompletableFuture} tasks.
     */
    public void waitForTaskCompletion(Collection<CompletableFuture<TestFileDetails>> tasks) {
        // Waits at most 3600 seconds (one hour) for all tasks. A timeout, an interruption or a
        // failed task surfaces as a IxnevioException.
        safeCall(() -> CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).get(3600, TimeUnit.SECONDS));
    }

    /**
     * Creates an {@link AsyncTaskExecutor} with the specified number of threads.
     *
     * @param methodCount the number of methods to process.
     * @return the {@link AsyncTaskExecutor} instance.
     */
    public AsyncTaskExecutor createTaskExecutor(int methodCount) {
        // Caps the pool at 25 threads, so 40 methods get 25 threads and 3 methods get 3.
        int numThreads = Math.min(25, methodCount);
        return new AsyncTaskExecutor(LLM_FULL_TEST_GENERATION, numThreads);
    }

    /**
     * Handles exceptions for path solving tasks.
     *
     * @param tasks the collection of {@link CompletableFuture} tasks.
     */
    public void handleExceptions(Collection<CompletableFuture<TestFileDetails>> tasks) {
        // A single failed task fails the whole batch, and no partial results are returned.
        boolean anyExceptionOnPathSolving = tasks.stream().anyMatch(CompletableFuture::isCompletedExceptionally);
        if (anyExceptionOnPathSolving) {
            throw new IxnevioException("Failed to generate test through LLM");
        }
    }

    /**
     * Collects the {@link TestFileDetails} from the completed tasks.
     *
     * @param tasks the collection of {@link CompletableFuture} tasks.
     * @return a list of {@link TestFileDetails} objects.
     */
    public List<TestFileDetails> collectTestFileDetails(Collection<CompletableFuture<TestFileDetails>> tasks) {
        // Tasks that produced null are dropped, so the list can be shorter than the task count, or
        // empty.
        return tasks.stream().map(t -> safeCall(t::get)).filter(Objects::nonNull).toList();
    }

    /**
     * Safely executes a callable and handles exceptions.
     *
     * @param safeCall the callable to execute.
     * @param <T>      the type of the result.
     * @return the result of the callable.
     */
    public <T> T safeCall(Callable<T> safeCall) {
        try {
            return safeCall.call();
        } catch (final Exception e) {
            // Checked and unchecked exceptions alike become a IxnevioException with the same
            // message and stack trace. The original exception is not attached as its cause.
            final IxnevioException exception = new IxnevioException(e.getMessage());
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
    }

}
