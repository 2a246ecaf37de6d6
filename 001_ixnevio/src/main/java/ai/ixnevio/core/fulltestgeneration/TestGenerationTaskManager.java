/*
 * Generates unit test files for one class by running one generation task per extracted method in
 * parallel. The MethodExtractor and the TestFileGeneratorService are both built from the same
 * TestFileMetadata. The extractor supplies a map of public or protected methods to strings, and
 * each entry becomes a CompletableFuture on an AsyncTaskExecutor, run inside a
 * ContextAwareOperation built from the configuration's ContextWrapper. generateUnitTestForClass
 * then waits, checks for failures and collects results in that order, so a failure surfaces as
 * IxnevioException before any result is read.
 */
package ai.ixnevio.core.fulltestgeneration;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.common.multithreading.AsyncTaskExecutor;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;

import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TestGenerationTaskManager {
    /**
     * Name given to every AsyncTaskExecutor this class creates.
     */
    public static final String LLM_FULL_TEST_GENERATION = "llm_full_test";
    private final TestFileMetadata testConfiguration;

    private final MethodExtractor methodExtractor;
    private final TestFileGeneratorService testFileGeneratorService;

    public TestGenerationTaskManager(TestFileMetadata testConfiguration) {
        this.testConfiguration = testConfiguration;

        this.methodExtractor = new MethodExtractor(testConfiguration);
        this.testFileGeneratorService = new TestFileGeneratorService(testConfiguration);
    }

    /**
     * Generates one test file per public or protected method concurrently and returns the results,
     * or throws IxnevioException if the wait fails or any task failed.
     */
    public List<TestFileDetails> generateUnitTestForClass() {
        // Initialize the method map
        Map<MethodDeclaration, String> publicOrProtectedMethods = methodExtractor.getPublicOrProtectedMethods();

        AsyncTaskExecutor taskExecutor = createTaskExecutor(publicOrProtectedMethods.size());

        logInitialInfo(publicOrProtectedMethods.size(), testConfiguration.llmTestTargetsMethodsOrEntireClassMethods());

        ContextWrapper contextWrapper = testConfiguration.contextWrapper();

        var tasks = createTasksForMethods(publicOrProtectedMethods, contextWrapper, taskExecutor);

        waitForTaskCompletion(tasks);
        handleExceptions(tasks);

        return collectTestFileDetails(tasks);
    }

    private AsyncTaskExecutor createTaskExecutor(int methodCount) {
        // Caps the pool at 25 threads: 40 methods give 25 threads, 3 methods give 3, and zero
        // methods asks for 0 threads.
        int numThreads = Math.min(25, methodCount);
        return new AsyncTaskExecutor(LLM_FULL_TEST_GENERATION, numThreads);
    }

    private void logInitialInfo(int publicMethodsCount, Map<String, String> totalMethods) {
        // When the target map is null the log speaks of all methods; otherwise it compares the
        // extracted count with the map's size, e.g. 3 extracted methods and a 10-entry map log
        // "for 3 methods out of 10 methods".
        if (totalMethods == null) {
            log.info("LLM call for full test generation to be sent for all methods");
        } else {
            log.info("LLM call for full test generation to be sent for {} methods out of {} methods", publicMethodsCount, totalMethods.size());
        }
    }

    private Collection<CompletableFuture<TestFileDetails>> createTasksForMethods(
            Map<MethodDeclaration, String> publicMethods, ContextWrapper contextWrapper,
            AsyncTaskExecutor taskExecutor) {
        var tasks = new ArrayList<CompletableFuture<TestFileDetails>>();

        // Each map entry becomes one task, listed in the map's iteration order. The method and its
        // string value are captured so the service call runs on a pool thread, and
        // ContextAwareOperation carries the caller's context there.
        publicMethods.forEach((publicMethod, returnType) -> {
                CompletableFuture<TestFileDetails> task = taskExecutor.executeTaskAsync(
                        (Supplier<TestFileDetails>) () -> new ContextAwareOperation(contextWrapper)
                                .execute(() -> testFileGeneratorService.generateTestFileDetails(publicMethod, returnType)));
                tasks.add(task);
        });

        return tasks;
    }

    private void waitForTaskCompletion(Collection<CompletableFuture<TestFileDetails>> tasks) {
        // Waits at most 60 * 60 = 3600 seconds for all tasks. A timeout, or any task that ended
        // exceptionally, makes get throw, and safeCall rethrows that as IxnevioException.
        safeCall(() -> CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new))
                .get(60 * 60, TimeUnit.SECONDS));
    }

    private void handleExceptions(Collection<CompletableFuture<TestFileDetails>> tasks) {
        // Checks every task once more after the wait, and fails the whole class if even one
        // method's generation ended exceptionally.
        boolean anyExceptionOnPathSolving = tasks.stream()
                .anyMatch(CompletableFuture::isCompletedExceptionally);

        if (anyExceptionOnPathSolving) {
            throw new IxnevioException("Failed to generate test through LLM");
        }
    }

    private List<TestFileDetails> collectTestFileDetails(Collection<CompletableFuture<TestFileDetails>> tasks) {
        // By now every task is done, so get returns at once. Null results are dropped, so the list
        // can be shorter than the method count.
        return tasks.stream()
                .map(t -> this.<TestFileDetails>safeCall(t::get))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Used both for the wait and for each result read, so both report failures as the unchecked
     * IxnevioException.
     */
    private <T> T safeCall(Callable<T> safeCall) {
        try {
            return safeCall.call();
        } catch (Exception e) {
            // Rethrows any checked or unchecked exception as IxnevioException with the same
            // message and stack trace. The original exception is not attached as the cause.
            IxnevioException exception = new IxnevioException(e.getMessage());
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
    }
}
