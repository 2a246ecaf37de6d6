/*
 * Sends a prompt and an output-format text to the OPENAPI_AZURE instance through the package's
 * OkHttpClient, built with 60L and CHAT_GPT_3_5, then parses the reply into a map with
 * OpenAiResponseParser. A null response or any parse exception is logged and yields an empty
 * mutable HashMap.
 */
package ai.ixnevio.core.llm.prompt;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Response;

@Slf4j
public class LLMClientManager  {

    public Map<String, Object> getResultList(String promptStatement, String outputFormat) {
        Map<String, Object> resultMap = new HashMap<>();
        OkHttpClient httpClient = new OkHttpClient(60L, LLMModelVersion.CHAT_GPT_3_5);
        Response response = httpClient.sendJsonRequest(promptStatement, outputFormat, LLMInstanceType.OPENAPI_AZURE);
        if (response != null) {
            try {
                LLMApiResponse llmApiResponse = new OpenAiResponseParser(response, LLMModelVersion.CHAT_GPT_3_5).parseResponse();
                resultMap = llmApiResponse.getResultMap();
            } catch (Exception e) {
                log.error("Failed to parse OpenAI response: {}", e.getMessage());
            }
        } else {
            log.error("Failed to send JSON request.");
        }
        return resultMap;
    }
}
