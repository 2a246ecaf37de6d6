/*
 * Sends a prompt and an output-format instruction to the Azure OpenAI instance and parses the
 * reply into a result map. A null response or any parsing failure is logged and yields an empty
 * map.
 */
package ai.ixnevio.core.llm.prompt;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMClientManager {

    private static final Logger log = LoggerFactory.getLogger(LLMClientManager.class);

    public Map<String, Object> getResultList(String prompt, String outputPrompt) {
        // Returned as it is when sending or parsing fails.
        Map<String, Object> resultMap = new HashMap<>();

        OkHttpClient client = new OkHttpClient();
        Response response = client.sendJsonRequest(prompt,outputPrompt, OpenAPIInstance.OPENAPI_AZURE);

        if (response != null) {
            try {
                // The parser reads the response body and closes it.
                OpenAiResponseParser parser = new OpenAiResponseParser(response);
                LLMApiResponse parseResponse = parser.parseResponse();
                resultMap = parseResponse.getResultMap();

            } catch (Exception e) {
                log.error("Failed to parse OpenAI response: " + e.getMessage());
            }
        } else {
            log.error("Failed to send JSON request.");
        }
        return resultMap;
    }
}
