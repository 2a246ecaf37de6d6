package ai.ixnevio.core.fulltestgeneration.testfilegenerator;

import ai.ixnevio.core.fulltestgeneration.request.LLMClientManager;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGenerator;
import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGeneratorContext;

import java.util.HashSet;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Service responsible for interacting with the LLM (Large Language Model) for generating unit tests.
 * <p>
 * This service constructs the necessary prompts from the source and test files, sends them to the LLM,
 * and returns the generated output.
 */
@Slf4j
public class LLMApiService {

    /**
     * One backend service is created per LLMApiService, even when the plugin path is used.
     */
    private final LLMBackendService llmBackendService = new LLMBackendService();

    /**
     * Handles the call to the LLM API by selecting the appropriate service based on the configuration property.
     * <p>
     * The LLM call is made either from the plugin or the server depending on the value of the
     * "isRunIdeForUITests" system property.
     *
     * @param promptGeneratorContext the context data used for generating the required prompt to send to the LLM.
     * @return the LLM-generated code.
     */
    public String handleApiCallToLLM(PromptGeneratorContext promptGeneratorContext) {
        String fullTestCode;
        // The server path is the default. An unset property, or any value BooleanUtils does not
        // read as true (such as "false" or "1"), sends the call to the server.
        if (!BooleanUtils.toBoolean(System.getProperty("isRunIdeForUITests"))) {
            fullTestCode = sendLLMCallFromServer(promptGeneratorContext);
        } else {
            fullTestCode = sendLLMCallFromPlugin(promptGeneratorContext);
        }
        return fullTestCode;
    }

    /**
     * Sends a request to the LLM service from the plugin context.
     * <p>
     * The request is constructed using the provided prompt context, then sent to the
     * LLM through the client manager.
     *
     * @param promptGeneratorContext the context used to generate the prompt.
     * @return the generated test code from the LLM.
     */
    private String sendLLMCallFromPlugin(PromptGeneratorContext promptGeneratorContext) {
        // Generate the prompt input statement and output format
        PromptGenerator promptGenerator = PromptGenerator.create(promptGeneratorContext);

        // Both prompt parts are trimmed before sending.
        String promptStatement = promptGenerator.generateInputStatement().trim();
        String outputFormat = promptGenerator.generatedOutputFormat().trim();

        // Unlike the server path, exceptions here are not caught and reach the caller.
        LLMClientManager llmClientManager = new LLMClientManager();

        // request LLM to generate test file
        return llmClientManager.getGeneratedTestFile(promptStatement, outputFormat, new HashSet<>()).trim();
    }

    /**
     * Sends a request to the LLM service from the server backend.
     * <p>
     * If the backend service fails, it returns an empty string and logs the error.
     *
     * @param promptGeneratorContext the context used to generate the prompt.
     * @return the generated test code from the LLM backend, or an empty string if an error occurs.
     */
    private String sendLLMCallFromServer(PromptGeneratorContext promptGeneratorContext) {
        try {
            // Any exception, including I/O and JSON errors, is logged and turned into an empty
            // string, which callers treat as no output.
            return llmBackendService.doSendLLMCallToBackend(promptGeneratorContext);
        } catch (Exception e) {
            log.error("error in LLM backend Call", e);
            return StringUtils.EMPTY;
        }
    }

}
