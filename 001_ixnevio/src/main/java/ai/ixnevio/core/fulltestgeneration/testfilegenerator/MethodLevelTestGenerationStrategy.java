/*
 * Generates tests method by method: each public or protected method of the configured class
 * becomes one asynchronous task on an executor sized to the method count. Every task calls the
 * shared MethodLevelTestFileGeneratorService inside a ContextAwareOperation built from the
 * configuration's context wrapper. generateTests then waits for the tasks, handles their
 * exceptions and collects the resulting TestFileDetails, in that order. A task whose service call
 * yields nothing fails with a RuntimeException naming the method.
 */
package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

import ai.ixnevio.common.multithreading.AsyncTaskExecutor;
import ai.ixnevio.core.context.ContextAwareOperation;
import ai.ixnevio.core.context.ContextWrapper;
import ai.ixnevio.core.extractor.input.parameter.PathInputParameters;
import ai.ixnevio.core.extractor.input.parameter.TestInputParameters;
import ai.ixnevio.core.fulltestgeneration.SourceCodeExtractor;
import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptSourceCodeBuilder;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;

import com.github.javaparser.ast.body.MethodDeclaration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MethodLevelTestGenerationStrategy extends AbstractTestGenerationStrategy {

    @Override
    public List<TestFileDetails> generateTests(TestFileMetadata testConfiguration) {
        SourceCodeExtractor sourceCodeExtractor = new SourceCodeExtractor(testConfiguration);
        MethodLevelTestFileGeneratorService methodLevelTestFileGeneratorService = new MethodLevelTestFileGeneratorService(testConfiguration, new PromptSourceCodeBuilder(testConfiguration));

        Map<MethodDeclaration, String> publicOrProtectedMethods = sourceCodeExtractor.getPublicOrProtectedMethods();
        AsyncTaskExecutor taskExecutor = createTaskExecutor(publicOrProtectedMethods.size());
        // A null target map means no method filter was given, so the log reports all methods.
        // Otherwise it reports the extracted count against the map's size.
        logInitialInfo(publicOrProtectedMethods.size(), testConfiguration.llmTestTargetsMethodsOrEntireClassMethods());

        ContextWrapper contextWrapper = testConfiguration.contextWrapper();
        Collection<CompletableFuture<TestFileDetails>> tasks = createTasksForMethods(publicOrProtectedMethods, contextWrapper, taskExecutor, testConfiguration.ixnevioGeneratedTestFilePath(), testConfiguration.testInputParameters(), methodLevelTestFileGeneratorService);
        waitForTaskCompletion(tasks);
        handleExceptions(tasks);
        return collectTestFileDetails(tasks);
    }

    private void logInitialInfo(int publicMethodsCount, Map<String, String> totalMethods) {
        if (totalMethods == null) {
            log.info("LLM call for full test generation to be sent for all methods");
        } else {
            log.info("LLM call for full test generation to be sent for {} methods out of {} methods", publicMethodsCount, totalMethods.size());
        }
    }

    /**
     * Test method names are resolved on the calling thread before each task is submitted, so only
     * the generation call itself runs asynchronously. Futures are added in the map's iteration
     * order.
     */
    private Collection<CompletableFuture<TestFileDetails>> createTasksForMethods(Map<MethodDeclaration, String> publicMethods, ContextWrapper contextWrapper, AsyncTaskExecutor taskExecutor, String ixnevioGeneratedTestFilePath, TestInputParameters testInputParameters, MethodLevelTestFileGeneratorService methodLevelTestFileGeneratorService) {
        Collection<CompletableFuture<TestFileDetails>> tasks = new ArrayList<>();
        publicMethods.forEach((publicMethod, returnType) -> {
            List<String> listOfTestMethods = extractTestMethods(publicMethod, testInputParameters);
            // The cast fixes the lambda's target type as Supplier, so the task yields a
            // TestFileDetails value.
            CompletableFuture<TestFileDetails> task = taskExecutor.executeTaskAsync((Supplier<TestFileDetails>) () ->
                new ContextAwareOperation(contextWrapper).execute(() -> {
                    Optional<TestFileDetails> optionalTestFileDetails = methodLevelTestFileGeneratorService.generateTestFileDetails(publicMethod, returnType, listOfTestMethods, ixnevioGeneratedTestFilePath);
                    // Turning an empty Optional into an exception makes the failure surface
                    // through the future instead of as a silently missing element.
                    return optionalTestFileDetails.orElseThrow(() -> new RuntimeException("Failed to generate TestFileDetails for method: " + publicMethod.getName()));
                })
            );
            tasks.add(task);
        });
        return tasks;
    }

    /**
     * Matches methods by name only, so every overload sharing publicMethod's name contributes its
     * paths' test names; two overloads with two paths each give four names. Null input parameters
     * yield an empty, mutable list.
     */
    private List<String> extractTestMethods(MethodDeclaration publicMethod, TestInputParameters testInputParameters) {
        if (testInputParameters == null) {
            return new ArrayList<>();
        }
        return testInputParameters.getMethods().stream()
            .filter(methodInputParameters -> methodInputParameters.getMethod().getName().equals(publicMethod.getNameAsString()))
            .flatMap(methodInputParameters -> methodInputParameters.getPaths().stream())
            .map(PathInputParameters::getTestPathName)
            .toList();
    }
}
