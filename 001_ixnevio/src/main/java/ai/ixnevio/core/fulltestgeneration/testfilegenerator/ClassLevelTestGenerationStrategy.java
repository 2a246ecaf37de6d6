package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

import ai.ixnevio.common.multithreading.AsyncTaskExecutor;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.fulltestgeneration.SourceCodeExtractor;
import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;

import com.github.javaparser.ast.CompilationUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Generates one test file for a whole class through a single LLM task. Sources that fail to parse
 * or are too long are skipped.
 */
@Slf4j
public class ClassLevelTestGenerationStrategy extends AbstractTestGenerationStrategy implements TestGenerationStrategy {

    @Override
    public List<TestFileDetails> generateTests(TestFileMetadata testConfiguration) {
        final SourceCodeExtractor sourceCodeExtractor = new SourceCodeExtractor(testConfiguration);
        final ClassLevelTestFileGeneratorService classLevelTestFileGeneratorService = new ClassLevelTestFileGeneratorService(testConfiguration);

        CompilationUnit classUnderTestcompilationUnit;
        try {
            // An unreadable source file yields an empty list rather than an exception, so the
            // caller sees no tests, not an error.
            classUnderTestcompilationUnit = sourceCodeExtractor.parseAndRemoveComments(testConfiguration.sourceFilePath());
        } catch (IOException e) {
            log.error("Exception occurred while parsing Java file : {}", e.getMessage(), e);
            return new ArrayList<>();
        }

        final CodeLineChecker checker = new CodeLineChecker();
        // Classes whose method bodies span more than 300 lines in total are skipped before any LLM
        // call is made.
        boolean exceedsThreshold = checker.checkCodeLinesForLLMCalls(classUnderTestcompilationUnit);
        if (exceedsThreshold) {
            log.info("Exceeds threshold for test file : {}", testConfiguration.sourceFilePath());
            return new ArrayList<>();
        }

        // Only one task is submitted below, even though createTaskExecutor(25) sizes the pool to
        // 25 threads.
        final AsyncTaskExecutor taskExecutor = createTaskExecutor(25);
        // The wrapper is handed to the task, so generation runs inside a ContextAwareOperation
        // built from it, on an executor thread.
        ContextWrapper contextWrapper = testConfiguration.contextWrapper();
        Collection<CompletableFuture<TestFileDetails>> tasks = createTasksForClassTestGeneration(classUnderTestcompilationUnit,
                contextWrapper, taskExecutor, testConfiguration.ixnevioGeneratedTestFilePath(), classLevelTestFileGeneratorService);

        // Order matters: wait for completion, then fail on any task error, then collect. By the
        // time of collection every task is finished, so get does not block.
        waitForTaskCompletion(tasks);
        handleExceptions(tasks);
        return collectTestFileDetails(tasks);
    }

    /**
     * Creates asynchronous tasks for generating class-level tests.
     *
     * @param compilationUnit                   the compilation unit of the class under test.
     * @param contextWrapper                    the context wrapper for the operation.
     * @param taskExecutor                      the executor service for running tasks.
     * @param ixnevioGeneratedTestFilePath path of ixnevio generated test file.
     * @param classLevelTestFIleGeneratorService generator service for test
     * @return a collection of CompletableFuture tasks.
     */
    private Collection<CompletableFuture<TestFileDetails>> createTasksForClassTestGeneration(CompilationUnit compilationUnit,
                                                                                             ContextWrapper contextWrapper,
                                                                                             AsyncTaskExecutor taskExecutor,
                                                                                             String ixnevioGeneratedTestFilePath,
                                                                                             ClassLevelTestFileGeneratorService classLevelTestFIleGeneratorService) {
        Collection<CompletableFuture<TestFileDetails>> tasks = new ArrayList<>();

        CompletableFuture<TestFileDetails> task = taskExecutor
                .executeTaskAsync(
                        (Supplier<TestFileDetails>) () -> new ContextAwareOperation(contextWrapper)
                                .execute(() -> {
                                    Optional<TestFileDetails> optionalTestFileDetails =
                                            classLevelTestFIleGeneratorService.generateTestFileDetails(compilationUnit, ixnevioGeneratedTestFilePath);
                                    if (optionalTestFileDetails.isPresent()) {
                                        return optionalTestFileDetails.get();
                                    } else {
                                        log.warn("Failed to generate TestFileDetails for compilation unit: {}", getCompilationUnitName(compilationUnit));
                                        // Returning null rather than throwing means a failed
                                        // generation ends as an empty result list, not a
                                        // IxnevioException.
                                        return null;
                                    }
                                })
                );
        tasks.add(task);

        return tasks;
    }

     /**
     * Extracts the name of the compilation unit (typically the class name).
     *
     * @param compilationUnit the compilation unit from which to extract the class name.
     * @return the name of the class in the compilation unit, or "Unknown" if not found.
     */
    private String getCompilationUnitName(CompilationUnit compilationUnit) {
        // Uses the first type declared in the unit, and logs "Unknown" when the unit declares
        // none.
        return compilationUnit.getTypes().stream()
                .findFirst()
                .map(type -> type.getName().asString())
                .orElse("Unknown");
    }
}
