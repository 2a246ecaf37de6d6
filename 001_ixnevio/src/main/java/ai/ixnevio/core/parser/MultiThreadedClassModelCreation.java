/*
 * Builds a ClassModel by analysing each selected method as an asynchronous task on a named
 * executor. The ClassInformation plus up to three freshly built copies circulate through a bounded
 * blocking queue. The submitting loop takes one instance per method, and the task's completion
 * puts it back, so each instance serves one task at a time. Every task future is kept in a shared
 * synchronized collection so that cancel() can reach pending ones, and all are awaited before
 * results are gathered. A failed task, or an outcome where no method has any path, ends in
 * IxnevioException.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.common.exception.IxnevioException;
import ai.ixnevio.common.multithreading.AsyncTaskExecutor;
import ai.ixnevio.core.common.util.AsyncTaskUtil;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.extractor.NewPathNameGenerator;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.ClassInformationBuilder;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.asm.util.IxnevioCantFindClassException;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodCallInfo;
import ai.ixnevio.core.parser.model.MethodWithPaths;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * This class aims to create a {@link ClassModel} using multi threading
 */
@Slf4j
public class MultiThreadedClassModelCreation implements ClassModelCreationStrategy {
    public static final String EXECUTOR_NAME = "modelCreation";
    private final AsyncTaskExecutor taskExecutor;
    /**
     * Synchronized wrapper because tasks are added here and read by cancel(); it is cleared after
     * each successful gathering of results.
     */
    private final Collection<CompletableFuture<MethodWithPaths>> pathCreationTasks = Collections.synchronizedCollection(new ArrayList<>());

    public MultiThreadedClassModelCreation() {
        this.taskExecutor = new AsyncTaskExecutor(EXECUTOR_NAME);
    }

    @Override
    public ClassModel create(ContextWrapper contextWrapper,
                             ClassModelCreator classModelCreator,
                             ClassInformation classInformation,
                             List<String> methodSignature) {
        List<MethodCallInfo> constructors = classModelCreator.buildConstructors(classInformation);
        List<MethodInformation> methodsToAnalyse =
                classModelCreator.getMethodsToAnalyse(classInformation, constructors, methodSignature);
        NewPathNameGenerator pathNameGenerator = ClassModelCreator.createNewPathNameGenerator(classInformation);
        List<ClassInformation> classInformationList = new ArrayList<>();
        classInformationList.add(classInformation);
        // Example: 8 cores and 10 methods give min(min(8,4),10)-1 = 3 copies, so 4 instances in
        // all. One method gives 0 copies, and zero methods give -1; in both cases only the
        // original is used.
        int classInformationCopies =
                Math.min(Math.min(AsyncTaskUtil.getCPUCores(), 4), methodsToAnalyse.size()) - 1;
        if (classInformationCopies > 0) {
            classInformationList.addAll(createClassInformation(contextWrapper, classInformation.getCompleteName(), classInformationCopies));
        }
        List<MethodWithPaths> methods = createClassModelAsync(contextWrapper,
                classModelCreator, classInformationList, pathNameGenerator, methodsToAnalyse);
        return classModelCreator.createClassModel(classInformation, constructors, methods, classModelCreator.getTestType());
    }

    @Override
    public void cancel() {
        // Only futures still pending are cancelled; for a CompletableFuture the interrupt flag has
        // no effect, so a running supplier keeps running.
        pathCreationTasks.forEach(p -> {
            if (!p.isDone() && !p.isCancelled() && !p.isCompletedExceptionally()) {
                p.cancel(true);
            }
        });
    }

    private List<MethodWithPaths> createClassModelAsync(ContextWrapper contextWrapper,
                                                        ClassModelCreator classModelCreator,
                                                        List<ClassInformation> classInformationList,
                                                        NewPathNameGenerator pathNameGenerator,
                                                        List<MethodInformation> methodsToAnalyse) {
        // Capacity equals the number of instances, so tasks in flight never outnumber them;
        // fairness hands instances out in arrival order.
        ArrayBlockingQueue<ClassInformation> blockingQueue = new ArrayBlockingQueue<>(classInformationList.size(), true);
        blockingQueue.addAll(classInformationList);

        methodsToAnalyse.forEach(methodInformation -> {
            // Blocks the submitting thread until a task puts an instance back.
            ClassInformation classInformation = safeCall(blockingQueue::take);
            CompletableFuture<MethodWithPaths> task = taskExecutor.executeTaskAsync((Supplier<MethodWithPaths>) () -> new ContextAwareOperation(contextWrapper).execute(() ->
                    classModelCreator.getMethodWithPaths(classInformation, pathNameGenerator, methodInformation.getMethodIdentification())));
            pathCreationTasks.add(task);
            // The instance goes back to the queue on success here and on failure in the handler
            // below. Without both, the take in the loop would block forever once the instances ran
            // out.
            task.thenAcceptAsync(result -> safeCall(() -> {
                blockingQueue.put(classInformation);
                return classInformation;
            }))
            .exceptionallyAsync(ex -> {
                String completeClassName = classInformation == null ? "" : classInformation.getCompleteName();
                String errorMsg = "Error creating class model " + completeClassName + " " + methodInformation.getSignature();
                log.error(errorMsg, ex.getCause());
                safeCall(() -> {
                    blockingQueue.put(classInformation);
                    return classInformation;
                });
                return null;
            });
        });

        // Wait for all tasks to be completed
        safeCall(() -> CompletableFuture.allOf(pathCreationTasks.toArray(CompletableFuture[]::new)).get());

        boolean anyExceptionOnClassModelCreation = pathCreationTasks.stream().anyMatch(CompletableFuture::isCompletedExceptionally);
        if (anyExceptionOnClassModelCreation) {
            throw new IxnevioException("Fail to create class model");
        }

        // Every future is complete at this point, so get does not block; null results are dropped.
        List<MethodWithPaths> methods = pathCreationTasks.stream().map(pt -> safeCall(pt::get)).filter(Objects::nonNull).toList();
        pathCreationTasks.clear();
        // allMatch is true on an empty list, so having no methods also fails here.
        if (methods.stream().allMatch(m -> m.getPaths().isEmpty())) {
            throw new IxnevioException("Fail to create class model");
        }
        return methods;
    }

    /**
     * Builds each copy with a new ClassInformationBuilder on the executor and puts it into a queue
     * sized to the number of copies, so the put does not block. A failed build is logged and
     * recovered to null by exceptionallyAsync, so its future completes normally, and the returned
     * list can hold fewer than the requested copies.
     */
    public List<ClassInformation> createClassInformation(ContextWrapper contextWrapper,
                                                         String className,
                                                         int copies) {
        ArrayBlockingQueue<ClassInformation> blockingQueue = new ArrayBlockingQueue<>(copies, true);
        List<CompletableFuture<Void>> classInformationCreationTasks = new ArrayList<>();

        for (int i = 0; i < copies; i++) {
            classInformationCreationTasks.add(taskExecutor.executeTaskAsync((Supplier<ClassInformation>) () -> new ContextAwareOperation(contextWrapper)
                    .execute(() -> new ClassInformationBuilder().build(className)))
                    .thenAcceptAsync(result -> safeCall(() -> {
                        blockingQueue.put(result);
                        return result;
                    }))
                    .exceptionallyAsync(ex -> {
                        String errorMsg = "Error creating class information " + className;
                        log.error(errorMsg, ex.getCause());
                        return null;
                    }));
        }

        // Wait for all tasks to be completed
        safeCall(() -> CompletableFuture.allOf(classInformationCreationTasks.toArray(CompletableFuture[]::new)).get());

        boolean anyExceptionOnClassInformationCreation = classInformationCreationTasks.stream().anyMatch(CompletableFuture::isCompletedExceptionally);
        if (anyExceptionOnClassInformationCreation) {
            throw new IxnevioException("Fail to create class information");
        }

        List<ClassInformation> classInformationList = new ArrayList<>();
        // Moves every instance that reached the queue into the list in one step.
        blockingQueue.drainTo(classInformationList);
        return classInformationList.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Execute a piece of code that can throw a checked exception, rethrowing any failure as an unchecked exception
     */
    private <T> T safeCall(Callable<T> safeCall) {
        // A NoClassDefFoundError inside an async task becomes IxnevioCantFindClassException. Any
        // other failure becomes IxnevioException. The return null lines only satisfy the compiler,
        // since throwException always throws.
        try {
            return safeCall.call();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof NoClassDefFoundError) {
                throw new IxnevioCantFindClassException(e.getCause());
            }
            throwException(e);
            return null;
        } catch (Exception e) {
            throwException(e);
            return null;
        }
    }

    /**
     * The new exception keeps the message and stack trace of e, but e itself is not attached as
     * the cause.
     */
    private static void throwException(Exception e) {
        IxnevioException exception = new IxnevioException(e.getMessage());
        exception.setStackTrace(e.getStackTrace());
        throw exception;
    }
}
