/*
 * Builds an OkHttp POST request to a chat endpoint, choosing the authentication header from the
 * API instance kind.
 */
package ai.ixnevio.core.llm.prompt;

import okhttp3.Request;
import okhttp3.RequestBody;

public final class RequestBuilder {

    private RequestBuilder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static Request buildRequest(OpenAPIInstance openAPIInstance, RequestBody requestBody, String instanceUrl, String apiKey) {
        // Stays null for any instance kind other than the two handled below, so callers get null
        // back rather than an exception.
        Request request = null;

        if (openAPIInstance == OpenAPIInstance.OPENAI_CHATGPT) {
            // OpenAI style: the key is sent as a bearer token in the Authorization header.
            request = new Request.Builder()
                    .url(instanceUrl)
                    .post(requestBody)
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .build();
        }
        else if (openAPIInstance == OpenAPIInstance.OPENAPI_AZURE) {
            // Azure style: the raw key is sent in an API-KEY header.
            request = new Request.Builder()
                    .url(instanceUrl)
                    .post(requestBody)
                    .addHeader("API-KEY", apiKey)
                    .build();
        }

        return request;
    }

}
