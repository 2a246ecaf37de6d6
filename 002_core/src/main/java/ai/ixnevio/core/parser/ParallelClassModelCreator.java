/*
 * Builds a class model by running each testable method's path creation as a separate async task.
 * It loads up to three extra ClassInformation instances of the same class, and each task borrows
 * one instance from a fair blocking queue and gives it back when done, so no instance is used by
 * two tasks at once. Running tasks are kept in a shared collection that cancel() can interrupt,
 * then collected once all finish; any failed task aborts the whole model with an IxnevioException.
 */
package ai.ixnevio.core.parser;

import ai.ixnevio.core.common.exception.IxnevioException;
import ai.ixnevio.core.common.multithreading.AsyncTaskRunner;
import ai.ixnevio.core.common.util.AsyncTaskUtil;
import ai.ixnevio.core.extractor.TestNameGenerator;
import ai.ixnevio.core.parser.asm.ClassInformation;
import ai.ixnevio.core.parser.asm.ClassInformationBuilder;
import ai.ixnevio.core.parser.asm.MethodInformation;
import ai.ixnevio.core.parser.model.ClassModel;
import ai.ixnevio.core.parser.model.MethodWithPaths;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelClassModelCreator implements ClassModelCreationStrategy {
    private static final Logger logger = LoggerFactory.getLogger(ParallelClassModelCreator.class);

    /**
     * Synchronized because tasks are added from the submitting thread while cancel() may iterate
     * it from another; it is cleared after each create so the next call starts empty.
     */
    private final Collection<CompletableFuture<MethodWithPaths>> futures = Collections.synchronizedCollection(new ArrayList<>());

    @Override
    public ClassModel create(ClassLoader classLoader,
                             ClassModelFactory factory,
                             ClassInformation classInformation,
                             List<String> ignoreExternals,
                             SavedTestInputParametersConstructorsInfo inputParametersConstructorsInfo) {
        List<MethodCallInfo> methodCallInfos = factory.getMethodCallInfos(classInformation);
        List<MethodInformation> methodsToProcess = factory.filterTestableMethods(classInformation, methodCallInfos, ignoreExternals);
        List<ClassInformation> classInformationList = new ArrayList<>();
        TestNameGenerator methodExtractor = ClassModelFactory.createMethodExtractor(classInformation);
        classInformationList.add(classInformation);
        // Caps parallelism at four even on machines with more cores.
        int maxThreads = Math.min(AsyncTaskUtil.getCPUCores(), 4);
        // One instance already exists, so only the rest are loaded; e.g. 8 cores and 10 methods
        // give min(4, 10) - 1 = 3 extra instances, while a single method gives 0 and no loading
        // happens.
        int availableEngines = Math.min(maxThreads, methodsToProcess.size()) - 1;
        if (availableEngines > 0) {
            List<ClassInformation> pooledEngines = loadClassInformation(classLoader, classInformation.getCompleteName(), availableEngines);
            classInformationList.addAll(pooledEngines);
        }
        List<MethodWithPaths> methodWithPaths = createMethodModels(factory, classInformationList, inputParametersConstructorsInfo, methodExtractor, methodsToProcess);

        return factory.buildClassModel(classInformation, methodCallInfos, methodWithPaths);
    }

    @Override
    public void cancel() {
        // Only futures still running are cancelled, with interruption requested.
        this.futures.forEach(future -> {
            if (!future.isDone() && !future.isCancelled() && !future.isCompletedExceptionally()) {
                future.cancel(true);
            }
        });
    }

    private List<MethodWithPaths> createMethodModels(ClassModelFactory factory,
                                                     List<ClassInformation> classInformationList,
                                                     SavedTestInputParametersConstructorsInfo inputParametersConstructorsInfo,
                                                     TestNameGenerator methodExtractor,
                                                     List<MethodInformation> methodsToProcess
    ) {
        // This is a fair queue holding every instance. Each instance is lent to one task at a
        // time, and taking one waits until a task returns it.
        BlockingQueue<ClassInformation> classInformationBlockingQueue = new ArrayBlockingQueue<>(classInformationList.size(), true);
        classInformationBlockingQueue.addAll(classInformationList);
        methodsToProcess.forEach(
                methodInfo -> {
                    // Blocks the submitting loop while every instance is lent out, which limits
                    // the number of running tasks to the number of instances.
                    ClassInformation classInformationTemp = callUnchecked(classInformationBlockingQueue::take);
                    CompletableFuture<MethodWithPaths> future = AsyncTaskRunner.runAsync(() -> factory.createMethodWithPaths(classInformationTemp, methodInfo.getSignature(), inputParametersConstructorsInfo, methodExtractor, methodInfo.getMethodIdentification()));
                    futures.add(future);
                    future.thenAcceptAsync(
                                    methodVotingInPaths -> callUnchecked(() -> {
                                        // Returning the instance after success lets the next
                                        // waiting method take it.
                                        classInformationBlockingQueue.put(classInformationTemp);
                                        return classInformationTemp;
                                    })
                            )
                            .exceptionallyAsync(throwable -> {
                                        logger.error("Error creating class model " + classInformationTemp.getCompleteName() + " " + methodInfo.getSignature(), throwable.getCause());
                                        callUnchecked(() -> {
                                            // The instance is also returned after a failure;
                                            // without this the loop could wait forever on take.
                                            classInformationBlockingQueue.put(classInformationTemp);
                                            return classInformationTemp;
                                        });
                                        return null;
                                    }
                            );
                }
        );
        // get() throws if any method task failed, and callUnchecked turns that into a
        // IxnevioException.
        callUnchecked(() -> CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).get());
        // Checks again after allOf because a task cancelled or failed without allOf having thrown
        // still must fail the model.
        if (futures.stream().anyMatch(CompletableFuture::isCompletedExceptionally)) {
            throw new IxnevioException("Fail to create class model");
        }
        // Futures completed with null are dropped from the result.
        List<MethodWithPaths> result = futures.stream().map(future -> callUnchecked(future::get)).filter(Objects::nonNull).toList();
        futures.clear();
        return result;
    }

    /**
     * Builds the requested number of ClassInformation instances for the class in parallel.
     */
    public List<ClassInformation> loadClassInformation(ClassLoader classLoader, String completeClassName, int size) {
        BlockingQueue<ClassInformation> classInformationBlockingQueue = new ArrayBlockingQueue<>(size, true);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            CompletableFuture<Void> completableFuture = AsyncTaskRunner.runAsync(() -> new ClassInformationBuilder(classLoader).buildClassInformation(completeClassName))
                    .thenAcceptAsync(classInformation -> callUnchecked(() -> {
                        classInformationBlockingQueue.put(classInformation);
                        return classInformation;
                    }))
                    .exceptionallyAsync(throwable -> {
                        // A failed build is only logged and never reaches the queue, so the
                        // returned list can be shorter than size.
                        logger.error("Error creating class information " + completeClassName, throwable.getCause());
                        return null;
                    });
            futures.add(completableFuture);
        }
        callUnchecked(() -> CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)).get());
        if (futures.stream().anyMatch(CompletableFuture::isCompletedExceptionally)) {
            throw new IxnevioException("Fail to create class information");
        }
        List<ClassInformation> classInformationList = new ArrayList<>();
        // Draining collects whatever instances the builds put in the queue, in queue order.
        classInformationBlockingQueue.drainTo(classInformationList);
        return classInformationList.stream().filter(Objects::nonNull).toList();
    }

    /**
     * Checked exceptions become IxnevioException with the message and stack trace copied. The
     * original exception is not attached as the cause.
     */
    private <T> T callUnchecked(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            IxnevioException ce = new IxnevioException(e.getMessage());
            ce.setStackTrace(e.getStackTrace());
            throw ce;
        }
    }
}
