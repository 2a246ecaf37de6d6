/*
 * Posts a serialized MessageRequest to a telemetry endpoint over HTTP and reports whether the
 * server answered with a success status. The endpoint URL is assembled once in the constructor.
 * Each send builds a fresh request carrying a random request id and the current thread id as
 * headers, then executes it through the OkHttp client obtained for the stored proxy settings.
 */
package ai.ixnevio.common.telemetry.rest.client;

import ai.ixnevio.common.http.OkHttpClientManager;
import ai.ixnevio.common.http.ProxySettings;
import ai.ixnevio.common.telemetry.model.MessageRequest;
import ai.ixnevio.jdk.ThreadUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Slf4j
public class TelemetryHttpClient {

    private final String publishMessageEndpoint;
    private final ProxySettings proxySettings;

    public TelemetryHttpClient(
            String httpProtocol,
            String telemetryHost,
            String publishMessageEndpointPath,
            ProxySettings proxySettings
    ) {
        this.proxySettings = proxySettings;
        this.publishMessageEndpoint = MessageFormat.format("{0}://{1}{2}",
                httpProtocol, telemetryHost, publishMessageEndpointPath);
    }

    public boolean sendTelemetryDataUsingHttpCall(MessageRequest telemetryMessages) throws IOException {
        MediaType mediaType = MediaType.parse("application/octet-stream");
        byte[] bytes = telemetryMessages.toByteArray();
        RequestBody requestBody = RequestBody.create(bytes, mediaType);
        // A fresh id per call is sent as a header and repeated in the warning log, so a failed
        // call can be matched to its server-side request.
        String requestId = UUID.randomUUID().toString();
        Request request = new Request.Builder()
                .url(publishMessageEndpoint)
                .post(requestBody)
                .addHeader("Content-Type", "application/octet-stream")
                .addHeader("threadId", String.valueOf(ThreadUtils.INSTANCE.getCurrentThreadId()))
                .addHeader("requestId", requestId)
                .build();

        // Try-with-resources closes the response and releases its connection. Network failures
        // propagate as IOException instead of returning false.
        try (Response execute = OkHttpClientManager.getInstance(proxySettings, 30000L).execute(request)) {
            if(!execute.isSuccessful()) {
                log.warn("Telemetry http call request - {} - was not successful. ResponseCode: {} - ResponseMessage: {}",
                        requestId, execute.code(), execute.message());
            }
            // Any status outside 200 to 299 returns false after the warning is logged.
            return execute.isSuccessful();
        }
    }
}
