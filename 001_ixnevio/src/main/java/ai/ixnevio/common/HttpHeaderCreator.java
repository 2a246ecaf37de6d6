/*
 * Builds the OkHttp headers for outgoing requests from one process-wide instance. Each call adds
 * an authorization header, a machine id, the current thread id and a fresh random request id,
 * which is logged so a request can be matched to its log line. The token set through setToken is
 * state shared by every caller of the singleton.
 */
package ai.ixnevio.common;

import ai.ixnevio.common.http.InternetConnectionUtil;
import ai.ixnevio.jdk.ThreadUtils;

import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import okhttp3.Headers;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class HttpHeaderCreator {

    /**
     * Starts empty, so no bearer header is sent until setToken stores a non-blank value.
     */
    private String token = "";

    public static final String API_KEY = "X-API-KEY";

    private HttpHeaderCreator() {
    }

    /**
     * The instance is created on the first getInstance call, when the JVM initializes this holder
     * class.
     */
    private static class SingletonHolder {
        private static final HttpHeaderCreator INSTANCE = new HttpHeaderCreator();
    }

    public static HttpHeaderCreator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Headers createHeaders() {
        String requestId = UUID.randomUUID().toString();
        log.info("plugin requestId: {}", requestId);
        Headers.Builder builder = new Headers.Builder();

        String ixnevioAPIKey = System.getenv("IXNEVIO_CLI_API_KEY");

        // A stored token wins over the environment key. The key is used only when the token is
        // blank, and if neither is present no authorization header is added.
        if(StringUtils.isNotBlank(token)){
            builder.add("Authorization", "Bearer " + token);
        }else if(ixnevioAPIKey != null){
            builder.add(API_KEY, ixnevioAPIKey);
        }

        // The machine id is recomputed on every call, which walks the network interfaces each
        // time.
        return builder.add("machineId", InternetConnectionUtil.generateMacAddressForLocalHost())
                .add("threadId", String.valueOf(ThreadUtils.INSTANCE.getCurrentThreadId()))
                .add("requestId", requestId).build();

    }

    public void setToken(String tokenString) {
        // Blank input is ignored, so an earlier token stays in place and this method cannot clear
        // it.
        if(StringUtils.isBlank(tokenString)){
            return;
        }
        this.token = tokenString;
    }

}
