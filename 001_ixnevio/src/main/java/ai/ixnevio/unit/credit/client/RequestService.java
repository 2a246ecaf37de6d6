/*
 * Sends HTTP requests through the injected OkHttpClient, adds the API key header to each one, and
 * returns the response body as a string. JSON-body calls go from sendRequestWithJsonBody through
 * sendRequest and createRequest, which picks POST or PATCH, to executeRequest. GET calls build
 * their own request and go straight to executeRequest. Failures come back as marker strings rather
 * than JSON, and parseResponseJson turns anything that is not a JSON object into an empty object.
 */
package ai.ixnevio.unit.credit.client;

import ai.ixnevio.unit.credit.constants.Constants;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestService {

    private static final Logger log = LoggerFactory.getLogger(RequestService.class);

    private final OkHttpClient client;
    private final String apiKey;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Returned in place of a body: NULL_RESPONSE when there is no body, ERROR_RESPONSE for a
     * non-2xx status. Neither is a JSON object, so parsing either one gives an empty object.
     */
    public static final String NULL_RESPONSE = "null_response";
    public static final String ERROR_RESPONSE = "error_response";

    public RequestService(OkHttpClient client, String apiKey) {
        this.client = client;
        this.apiKey = apiKey;
    }

    public String sendRequestWithJsonBody(RequestType requestType, String payloadJson, String url) throws IOException {
        RequestBody body = RequestBody.create(payloadJson, JSON);
        return sendRequest(requestType, body, url);
    }

    public String sendGetRequestWithResponseAsString(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader(Constants.API_KEY, apiKey)
                .build();
        return executeRequest(request);
    }

    /**
     * Arrays, primitives and malformed text are all logged and become an empty JsonObject, so
     * callers cannot tell a failure apart from "{}".
     */
    public JsonObject parseResponseJson(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            log.error("Failed to parse JSON response: {}", json, e);
            return new JsonObject();
        }
    }

    private String sendRequest(RequestType requestType, RequestBody body, String url) throws IOException {
        Request request = createRequest(requestType, body, url);
        return executeRequest(request);
    }

    private Request createRequest(RequestType requestType, RequestBody body, String url) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader(Constants.API_KEY, apiKey);

        switch (requestType) {
            case POST:
                builder.post(body);
                break;
            case PATCH:
                builder.patch(body);
                break;
            default:
                // RequestType declares only POST and PATCH, so this branch is reached only if more
                // constants are added to the enum.
                throw new IllegalArgumentException("Unsupported method: " + requestType);
        }

        return builder.build();
    }

    private String executeRequest(Request request) throws IOException {
        // try-with-resources closes the response and frees its connection, so the body must be
        // read inside this block, as string() does.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                log.error("Request to {} failed with status code: {}", request.url(), response.code());
                return ERROR_RESPONSE;
            }

            return response.body() != null
                    ? response.body().string()
                    : NULL_RESPONSE;
        } catch (IOException e) {
            // Network and I/O errors are rethrown with the URL attached, while HTTP error statuses
            // return ERROR_RESPONSE instead of throwing.
            log.error("Request to {} failed", request.url(), e);
            throw new IOException("Failed to execute request to " + request.url(), e);
        }
    }
}
