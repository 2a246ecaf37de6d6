/*
 * Builds and runs synchronous OkHttp calls. Each call is authenticated with either an API key
 * header or a bearer token plus machine id, and tagged with a fresh random request id. JSON bodies
 * go through sendRequestWithJsonBody, which accepts only POST and PATCH; plain GETs take a
 * separate path. Every call ends in executeRequest, which turns non-2xx replies into
 * ERROR_RESPONSE and a missing body into NULL_RESPONSE, so callers must compare against these
 * strings before handing text to parseResponseJson.
 */
package ai.ixnevio.core.cli.credit.client;

import ai.ixnevio.common.http.InternetConnectionUtil;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This class is responsible for sending requests to a given URL with support for GET, POST and PATCH requests.
 */
@Slf4j
public class RequestService {

    /**
     * Sentinel returned when the reply carries no body object; compare by value before parsing.
     */
    public static final String NULL_RESPONSE = "null_response";
    /**
     * Sentinel for any non-2xx status. The status code is only logged, not returned.
     */
    public static final String ERROR_RESPONSE = "error_response";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client;
    private final String apiKey;
    private final String token;

    /**
     * A non-null apiKey takes precedence and token is then unused. With a null apiKey the token is
     * sent, and a null token becomes the header text "Bearer null".
     */
    public RequestService(OkHttpClient client, String apiKey, String token) {
        this.client = client;
        this.apiKey = apiKey;
        this.token = token;
    }

    public String sendRequestWithJsonBody(RequestType requestMethod, String payloadJson, String url) throws IOException {
        RequestBody body = RequestBody.create(payloadJson, JSON);
        return sendRequest(requestMethod, body, url);
    }

    public String sendGetRequestWithResponseAsString(String url) throws IOException {
        Request request = createRequest(url);
        return executeRequest(request);
    }

    /**
     * Builds a GET with the same auth-header choice as the body-carrying overload below. In token
     * mode the machineId header is computed anew for each request.
     */
    private Request createRequest(String url) {
        String requestId = UUID.randomUUID().toString();

        return (apiKey != null)
                ? new Request.Builder()
                .url(url)
                .get()
                .addHeader("X-API-KEY", apiKey)
                .addHeader("requestId", requestId)
                .build()
                : new Request.Builder()
                .url(url)
                .get()
                .addHeader("Authorization", "Bearer " + token)
                .addHeader("requestId", requestId)
                .addHeader("machineId", InternetConnectionUtil.generateMacAddressForLocalHost())
                .build();
    }

    /**
     * Parses a JSON string into a JsonObject.
     * <p>
     * This method attempts to parse the input string as JSON using the Gson library. If parsing fails for any reason,
     * an empty JsonObject is returned.
     *
     * @param json The input JSON string to be parsed.
     */
    public JsonObject parseResponseJson(String json) {
        // Catches parse failures and non-object JSON alike, for example "[1,2]" or the
        // error_response sentinel. It returns an empty object, so callers see missing keys rather
        // than an exception.
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            log.error("Failed to parse JSON response: {}", json, e);
            return new JsonObject();
        }
    }

    private String sendRequest(RequestType requestMethod, RequestBody body, String url) throws IOException {
        Request request = createRequest(requestMethod, body, url);
        return executeRequest(request);
    }

    /**
     * Picks headers exactly as the GET builder does, then attaches the body according to the
     * method.
     */
    private Request createRequest(RequestType requestMethod, RequestBody body, String url) {
        String requestId = UUID.randomUUID().toString();

        Request.Builder builder;
        if (apiKey != null) {
            builder = new Request.Builder()
                    .url(url)
                    .addHeader("X-API-KEY", apiKey)
                    .addHeader("requestId", requestId);
        } else {
            builder = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("requestId", requestId)
                    .addHeader("machineId", InternetConnectionUtil.generateMacAddressForLocalHost());
        }

        // Only POST and PATCH are accepted; GET, DELETE and PUT throw IllegalArgumentException
        // before any network call.
        switch (requestMethod) {
            case POST:
                builder.post(body);
                break;
            case PATCH:
                builder.patch(body);
                break;
            default:
                throw new IllegalArgumentException("Unsupported method: " + requestMethod);
        }

        return builder.build();
    }

    private String executeRequest(Request request) throws IOException {
        // Try-with-resources closes the response and releases its connection on every exit path,
        // including the early return for an error status.
        try (Response response = client.newCall(request).execute()) {
            // isSuccessful covers codes 200 to 299. A 404, for example, is logged and returns
            // ERROR_RESPONSE without throwing.
            if (!response.isSuccessful()) {
                log.error("Request to {} failed with status code: {}", request.url(), response.code());
                return ERROR_RESPONSE;
            }
            // The whole body is read into memory here because the response is closed when the try
            // block ends.
            return response.body() != null ? response.body().string() : NULL_RESPONSE;
        } catch (IOException e) {
            log.error("Request to {} failed", request.url(), e);
            // Network and body-read failures are logged and rethrown with the URL attached; HTTP
            // error statuses never reach this path.
            throw new IOException("Failed to execute request to " + request.url(), e);
        }
    }
}
