package ai.ixnevio.core.generator.postprocessors;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.common.multithreading.AsyncTaskExecutor;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.facade.Formatter;
import ai.ixnevio.core.facade.util.TestGenerationFacadeUtil;
import ai.ixnevio.core.facade.vo.PostProcessingInput;
import ai.ixnevio.core.reconciliator.ReconciliatorUtil;
import ai.ixnevio.test.commons.platform.UnitTestLibraryTemplate;

import com.github.javaparser.ast.CompilationUnit;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Engine in charge of parallel processing for disabling tests and removing ToDo comments.
 */
@Slf4j
public class MultithreadPostProcessingEngine {

    private final AsyncTaskExecutor executor = new AsyncTaskExecutor("postProcessTests", 10, 10_000);

    public void postProcessingAfterTestExecution(ContextWrapper contextWrapper, List<PostProcessingInput> inputs,
                                                 UnitTestLibraryTemplate template, Formatter formatter) {
        var tasks = new ArrayList<CompletableFuture<Void>>();

        inputs.forEach(input -> {
            final CompletableFuture<Void> task = executor.executeTaskAsync((Supplier<Void>) () -> {
                // The per-file work runs inside a ContextAwareOperation built from the caller's
                // contextWrapper, not directly on the worker thread.
                new ContextAwareOperation(contextWrapper)
                        .execute(() -> {
                            CompilationUnit compilationUnit;
                            log.debug("Disabling tests on test class {}", input.getTestFile().getName());
                            compilationUnit = ReconciliatorUtil.loadSavedTestFile(input.getTestFile());
                            // A file that cannot be loaded is skipped without writing anything,
                            // and the task still completes normally.
                            if (compilationUnit == null) {
                                return null;
                            }


                            PostProcessingEngine engine = new PostProcessingEngine();
                            engine.doDisableFailTestCases(input.getSourceCodePath(), compilationUnit,
                                    input.getFailedTestCases(), template, input.getInputParameters().getTargetClass().getFullClassName());
                            // The copy keeps the input's own list unchanged when prover-unsolved
                            // names are removed from it.
                            List<String> finalTodoAndSuccessTestCases = new ArrayList<>(input.getTodoAndSuccessTestCases());

                            removeTestsNotSolvedBySolver(input, finalTodoAndSuccessTestCases);
                            engine.doRemoveTodoCommentsOnSuccessTestCases(compilationUnit, finalTodoAndSuccessTestCases);

                            String formattedContent = getFormattedContent(formatter, compilationUnit);

                            writeToDisk(input, formattedContent);

                            return null;
                        });

                return null;
            });
            tasks.add(task);
        });

        // Waits at most 180 seconds for every file; a timeout or failed task becomes
        // IxnevioException.
        safeCall(() -> CompletableFuture
                .allOf(tasks.toArray(CompletableFuture[]::new))
                .get(180, TimeUnit.SECONDS));

        // A task that ended with an exception makes the whole call fail, even after the others
        // have written their files.
        boolean anyExceptionOnDisabling = tasks.stream().anyMatch(CompletableFuture::isCompletedExceptionally);
        if (anyExceptionOnDisabling) {
            throw new IxnevioException("Fail to disable test cases");
        }
    }

    private void removeTestsNotSolvedBySolver(PostProcessingInput input, List<String> finalTodoAndSuccessTestCases) {
        if(input.getInputParameters() != null) {
            List<String> testsNotSolvedByProver = TestGenerationFacadeUtil.getTestsNotSolvedByProver(input.getInputParameters());
            finalTodoAndSuccessTestCases.removeAll(testsNotSolvedByProver);
        }
    }


    private String getFormattedContent(Formatter formatter, CompilationUnit compilationUnit) {
        String formattedContent;
        String content = compilationUnit.toString();
        // With no formatter the file is written exactly as the compilation unit prints it.
        if (formatter != null) {
            formattedContent = formatter.formatCode(content);
        } else {
            formattedContent = content;
        }
        return formattedContent;
    }

    private void writeToDisk(PostProcessingInput input, String formattedContent) {
        try {
            // getBytes with no argument uses the platform's default charset; an IOException
            // becomes IxnevioException naming the file, without the original as cause.
            Files.write(input.getTestFile().toPath(), formattedContent.getBytes());
        } catch (IOException e) {
            throw new IxnevioException("Fail to save file " + input.getTestFile().getAbsolutePath());
        }
    }

    private <T> void safeCall(Callable<T> safeCall) {
        try {
            safeCall.call();
        } catch (Exception e) {
            throw new IxnevioException(e.getMessage(), e);
        }
    }
}
