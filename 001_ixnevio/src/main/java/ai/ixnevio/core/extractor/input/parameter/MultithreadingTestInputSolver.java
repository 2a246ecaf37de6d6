/*
 * Recalculates suggested input values for many method paths in parallel and groups the results
 * back by method signature. Each method and path pair is flattened into a queue item and submitted
 * as its own async task, which runs inside the caller's context. The method then waits up to 180
 * seconds for all tasks, clears the shared PathToValueMap, and fails as a whole if any task
 * failed. Results come back one entry per method signature.
 */
package ai.ixnevio.core.extractor.input.parameter;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.common.multithreading.AsyncTaskExecutor;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.facade.vo.MethodAndPathsPair;
import ai.ixnevio.core.facade.vo.MethodAndSolvedPathsResult;
import ai.ixnevio.core.llm.PathToValueMap;
import ai.ixnevio.core.parser.model.ClassModel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MultithreadingTestInputSolver {

  public static final String EXECUTOR_NAME = "modelSolver";

  public List<MethodAndSolvedPathsResult> recalculate(ContextWrapper contextWrapper, ClassModel classModel, List<MethodAndPathsPair> methodAndPathsPairs) {
    AsyncTaskExecutor taskExecutor = new AsyncTaskExecutor(EXECUTOR_NAME, 10);
    Collection<CompletableFuture<PathResolved>> tasks = new java.util.ArrayList<>();

    // Produces one item per path; a pair with no paths yields no items and so no entry for that
    // method in the result.
    List<MethodAndPathQueueItem> items = methodAndPathsPairs.stream()
        .map(mp -> mp.getPathInputParameters().stream()
          .map(p -> new MethodAndPathQueueItem(mp.getSourceCodeMethodSignature(), p.getReferencePath(), p.getCurrentPathInputParameters(), p.getOldPathInputParameters()))
          .toList())
        .flatMap(Collection::stream).toList();

    items.forEach((item) -> {
      CompletableFuture<PathResolved> task = taskExecutor.executeTaskAsync((Supplier<PathResolved>) () ->
        new ContextAwareOperation(contextWrapper).execute(() -> {
          PathInputParameters resultPath;
          try {
            resultPath = TestInputsSolver.recalculateSuggestedValues(classModel, item.getSourceCodeMethodSignature(), item.getReferencePath(), item.getCurrentPathInputParameters(), item.getOldPathInputParameters());
          } catch (Exception e) {
            log.error("Fail recalculating suggested values", e);
            // Logged here because safeCall later rewraps the failure with only its message, so the
            // cause would otherwise be lost.
            throw e;
          }
          return new PathResolved(item.getSourceCodeMethodSignature(), resultPath);
        })
      );

      tasks.add(task);
    });

    // Waits at most 180 seconds for all tasks; a timeout or any failure surfaces as a
    // IxnevioException.
    safeCall(() -> CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new)).get(180, TimeUnit.SECONDS));

    // Cleared on success as well; on a timeout or failure safeCall clears it before rethrowing.
    PathToValueMap.clear();

    var anyExceptionOnPathSolving = tasks.stream().anyMatch(CompletableFuture::isCompletedExceptionally);
    if (anyExceptionOnPathSolving) {
      throw new IxnevioException("Fail to solve paths");
    }

    // Every future has completed by now, so get returns at once. groupingBy uses a hash map, so
    // method order in the result need not follow the input, while paths within one method keep
    // task order.
    Map<String, List<PathResolved>> resolvedPathsGrouped = tasks.stream()
        .map((t) -> safeCall(t::get)).collect(Collectors.groupingBy(PathResolved::getSourceCodeMethodSignature));

    return resolvedPathsGrouped.entrySet().stream().map(
        (entry) -> new MethodAndSolvedPathsResult(entry.getKey(), entry.getValue().stream().map(PathResolved::getPathInputParameters).toList())
    ).toList();
  }

  /**
   * Rethrows any exception as a IxnevioException with the original message and stack trace but no
   * cause.
   */
  private <T> T safeCall(Callable<T> safeCall) {
    try {
      return safeCall.call();
    } catch (Exception e) {
      // Clears the shared map before rethrowing, so a failed or timed-out run leaves no values in
      // it.
      PathToValueMap.clear();
      var exception = new IxnevioException(e.getMessage());
      exception.setStackTrace(e.getStackTrace());
      throw exception;
    }
  }
}
