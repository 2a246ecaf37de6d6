package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

import ai.ixnevio.core.fulltestgeneration.request.TestFileMetadata;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGeneratorContext;
import ai.ixnevio.core.fulltestgeneration.request.prompt.TestGenerationPromptType;
import ai.ixnevio.core.fulltestgeneration.response.TestFileDetails;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Service for generating class-level unit test files.
 * This class interacts with the LLM to generate test code at the class level based on the provided source code and configurations.
 */
@Slf4j
public class ClassLevelTestFileGeneratorService implements AbstractTestFileGeneratorService {

    private final TestFileMetadata testConfiguration;
    /**
     * Each service instance owns its own LLMApiService.
     */
    private final LLMApiService llmApiService;

    /**
     * Initializes the service with the test configuration and LLM API client.
     *
     * @param testConfiguration the test configuration containing metadata for test generation.
     */
    public ClassLevelTestFileGeneratorService(TestFileMetadata testConfiguration) {
        this.testConfiguration = testConfiguration;
        this.llmApiService = new LLMApiService();
    }

    /**
     * Generates test file details for the entire source file or class
     *
     * @param classUnderTestCompilationUnit     the compilation unit of the class for which test is being generated.
     * @param ixnevioGeneratedTestFilePath path to the generated test file.
     * @return an Optional containing the TestFileDetails.
     */
    public Optional<TestFileDetails> generateTestFileDetails(CompilationUnit classUnderTestCompilationUnit, String ixnevioGeneratedTestFilePath) {
        String className = testConfiguration.clazz().getSimpleName();
        // The prompt uses the re-printed unit, so anything the caller stripped from the source,
        // such as comments, is absent from it.
        String promptMethodSourceCode = classUnderTestCompilationUnit.toString();
        if (promptMethodSourceCode != null) {
            // Class-level prompts are always of type WITH_IXNEVIO_GENERATED_TEST. The generated
            // test path they carry also names the formatted output file.
            PromptGeneratorContext promptGeneratorContext = new PromptGeneratorContext(promptMethodSourceCode, testConfiguration.pathToSaveFile(),
                    testConfiguration.generatedTestFilePackage(), className, testConfiguration.clazz().getName(), null,
                    new ArrayList<>(), ixnevioGeneratedTestFilePath, TestGenerationPromptType.WITH_IXNEVIO_GENERATED_TEST);
            return generateClassLevelUnitTest(promptGeneratorContext);
        }
        return Optional.empty();
    }

    /**
     * Generates class-level unit test using the LLM and prompt context.
     *
     * @param promptGeneratorContext the context for generating the prompt.
     * @return an Optional containing the TestFileDetails.
     */
    public Optional<TestFileDetails> generateClassLevelUnitTest(PromptGeneratorContext promptGeneratorContext) {
        // On the server path a failed call returns an empty string, so an LLM failure shows up
        // here as an empty result rather than an exception.
        String llmGeneratedTestCode = llmApiService.handleApiCallToLLM(promptGeneratorContext);

        // Null or empty output yields Optional.empty instead of producing empty test files.
        if (!StringUtils.isEmpty(llmGeneratedTestCode)) {
            // An empty method name makes the raw file name the class name plus "Test".
            return Optional.of(processGeneratedTestCode(promptGeneratorContext, llmGeneratedTestCode, StringUtils.EMPTY));
        }
        return Optional.empty();
    }
}
