/*
 * Holds one OkHttpClient with 30-second connect, read and write timeouts. It is created the first
 * time getInstance is called, through a nested holder class.
 */
package ai.ixnevio.core.cli.credit.client;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Holds the one HTTP client the credit requests share, so its connection pool is reused.
 */
public final class HttpClientManager {

    private static final long TIMEOUT_SECONDS = 30;

    private final OkHttpClient client;

    private HttpClientManager() {
        client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The JVM initialises this nested class only on first access, so creation is lazy and
     * thread-safe without locking.
     */
    private static class SingletonHolder {
        private static final HttpClientManager INSTANCE = new HttpClientManager();
    }

    public static HttpClientManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
