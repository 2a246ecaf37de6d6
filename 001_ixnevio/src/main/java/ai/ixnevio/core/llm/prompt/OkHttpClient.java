package ai.ixnevio.core.llm.prompt;

import ai.ixnevio.common.http.OkHttpClientManager;
import ai.ixnevio.core.llm.prompt.tokenretrival.TokenRetriever;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a prompt straight to a model endpoint (the plug-in path, without the backend). The
 * prompt statement and the output format arrive already escaped for a JSON string (see
 * InputValuesPromptGenerator.removeExtraQuotes), so they are placed in the body as they are.
 * The endpoint URL comes from LLMProperties, the key or token from TokenRetriever.
 */
@Slf4j
public class OkHttpClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final long timeoutInSeconds;
    private final LLMModelVersion llmModelVersion;

    public OkHttpClient(long timeoutInSeconds, LLMModelVersion llmModelVersion) {
        this.timeoutInSeconds = timeoutInSeconds;
        this.llmModelVersion = llmModelVersion;
    }

    /**
     * Returns the open response (the caller reads and closes it), or null when no URL is set for
     * the instance type or the call fails.
     */
    public Response sendJsonRequest(String promptStatement, String outputFormat, LLMInstanceType llmInstanceType) {
        String url = LLMProperties.getInstance().getModelUrl(llmInstanceType);
        if (url == null) {
            log.error("No model URL configured for LLM instance {}", llmInstanceType);
            return null;
        }
        String token = new TokenRetriever().retrieveToken(llmInstanceType, llmModelVersion);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(createJsonBody(promptStatement, outputFormat, llmInstanceType), JSON));
        if (token != null) {
            // OpenAI and Vertex AI take a bearer token, Azure takes the key in its own header.
            if (llmInstanceType == LLMInstanceType.OPENAPI_AZURE) {
                requestBuilder.addHeader("api-key", token);
            } else {
                requestBuilder.addHeader("Authorization", "Bearer " + token);
            }
        }
        try {
            return OkHttpClientManager.getInstance(null, timeoutInSeconds * 1000L).execute(requestBuilder.build());
        } catch (Exception e) {
            // OkHttpClientManager is Kotlin and declares no IOException, so I/O failures are
            // caught as Exception.
            log.error("Request to LLM instance {} failed", llmInstanceType, e);
            return null;
        }
    }

    /**
     * Claude takes the messages form of Anthropic (answer read by Sonet35MessageContentExtractor),
     * the OpenAI kinds take the chat completions form (answer read by
     * ChatGPT40MessageContentExtractor).
     */
    String createJsonBody(String promptStatement, String outputFormat, LLMInstanceType llmInstanceType) {
        if (llmInstanceType == LLMInstanceType.CLAUDE) {
            return "{\"anthropic_version\":\"vertex-2023-10-16\",\"max_tokens\":4096,\"messages\":["
                    + "{\"role\":\"user\",\"content\":\"" + promptStatement + "\\n" + outputFormat + "\"}]}";
        }
        return "{\"model\":\"" + llmModelVersion.getDescription() + "\",\"temperature\":0,\"messages\":["
                + "{\"role\":\"system\",\"content\":\"" + promptStatement + "\"},"
                + "{\"role\":\"user\",\"content\":\"" + outputFormat + "\"}]}";
    }
}
