package ai.ixnevio.core.fulltestgeneration.request;

import ai.ixnevio.core.fulltestgeneration.request.prompt.PromptGenerator;
import ai.ixnevio.core.llm.prompt.LLMInstanceType;
import ai.ixnevio.core.llm.prompt.LLMModelVersion;
import ai.ixnevio.core.llm.prompt.OkHttpClient;
import ai.ixnevio.core.llm.prompt.OpenAiResponseParser;

import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Response;

/**
 * Asks the model for a whole test file (plug-in path, without the backend) and returns the code
 * found in the answer.
 */
@Slf4j
public class LLMClientManager {

    /**
     * Returns an empty string when sending fails or the answer cannot be read, so callers can trim
     * the result.
     */
    public String getGeneratedTestFile(String promptStatement, String outputFormat, Set<String> methodSignatures) {
        OkHttpClient httpClient = new OkHttpClient(120L, LLMModelVersion.CHAT_GPT_4_0);
        Response response = httpClient.sendJsonRequest(promptStatement,
                outputFormat + methodSignaturesSection(methodSignatures), LLMInstanceType.OPENAPI_AZURE);
        if (response == null) {
            log.error("Failed to send JSON request.");
            return "";
        }
        try {
            String code = new OpenAiResponseParser(response, LLMModelVersion.CHAT_GPT_4_0).parseLLMGeneratedCodeFromResponse();
            return code == null ? "" : code;
        } catch (Exception e) {
            log.error("Failed to parse OpenAI response: {}", e.getMessage());
            return "";
        }
    }

    /**
     * Tells the model the exact signatures of the methods the code under test calls, so mocks
     * are stubbed with the right types. Escaped like the rest of the prompt; empty when there are
     * none.
     */
    private static String methodSignaturesSection(Set<String> methodSignatures) {
        if (methodSignatures == null || methodSignatures.isEmpty()) {
            return "";
        }
        StringBuilder section = new StringBuilder("\nMethods called by the code under test, with their exact signatures:\n");
        new TreeSet<>(methodSignatures).forEach(signature -> section.append(signature).append('\n'));
        return PromptGenerator.getString(section);
    }
}
