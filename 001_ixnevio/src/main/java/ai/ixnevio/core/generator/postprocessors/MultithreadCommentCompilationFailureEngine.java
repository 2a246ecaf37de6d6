package ai.ixnevio.core.generator.postprocessors;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.common.multithreading.AsyncTaskExecutor;
import ai.ixnevio.core.facade.Formatter;
import ai.ixnevio.core.facade.vo.MethodsToComment;
import ai.ixnevio.core.generator.postprocessors.action.CommentMethodsAction;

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
 * Engine in charge of parallel processing for the comment action.
 */
@Slf4j
public class MultithreadCommentCompilationFailureEngine {

    private final AsyncTaskExecutor executor = new AsyncTaskExecutor("postProcessTests", 10, 10_000);

    public void commentCompilationFailure(List<MethodsToComment> comments, Formatter formatter) {
        var tasks = new ArrayList<CompletableFuture<Void>>();

        comments.forEach(comment -> {
            final CompletableFuture<Void> task = executor.executeTaskAsync((Supplier<Void>) () -> {
                final String content = new CommentMethodsAction().comment(comment, formatter);
                try {
                    // Overwrites the test file with the commented content. getBytes takes no
                    // charset, so the platform default is used.
                    Files.write(comment.getTestFile().toPath(), content.getBytes());
                    return null;
                } catch (IOException e) {
                    throw new IxnevioException("Fail to save file " + comment.getTestFile().getAbsolutePath());
                }
            });
            tasks.add(task);
        });

        // Waits at most 60 seconds for all writes; a timeout, interruption or failed task comes
        // out as IxnevioException from safeCall.
        safeCall(() -> CompletableFuture
                .allOf(tasks.toArray(CompletableFuture[]::new))
                .get(60, TimeUnit.SECONDS));

        boolean anyExceptionOnCommenting = tasks.stream().anyMatch(CompletableFuture::isCompletedExceptionally);
        if (anyExceptionOnCommenting) {
            throw new IxnevioException("Fail to comment classes with compilation error");
        }
    }

    /**
     * Runs the callable and drops its result; any exception, checked or not, is rethrown as
     * IxnevioException with the original as cause.
     */
    private <T> void safeCall(Callable<T> safeCall) {
        try {
            safeCall.call();
        } catch (Exception e) {
            throw new IxnevioException(e.getMessage(), e);
        }
    }
}
