/*
 * Builds trust managers for TLS clients. trustManagers wraps the platform's default X.509 trust
 * manager, found by defaultTrustManager, in an anonymous manager that passes each
 * server-certificate check on to it. Each call to trustManagers looks the default manager up
 * again, and the wrapper keeps it.
 */
package ai.ixnevio.common;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Trust managers for the HTTP clients, which check server certificates against the default trust store.
 */
@UtilityClass
public class SSLUtil {

    public static TrustManager[] trustManagers() {
        final X509TrustManager defaults = defaultTrustManager();
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                // every client is trusted
            }

            // When the default manager rejects a chain, it throws a CertificateException.
            // @SneakyThrows rethrows it unchanged past the unchecked signature, so the handshake
            // fails.
            @Override
            @SneakyThrows
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // servers are checked against the default trust store
                defaults.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty array means this wrapper names no accepted issuers of its own, while
                // server checks still go to the default store.
                return new X509Certificate[0];
            }
        }};
    }

    @SneakyThrows
    private static X509TrustManager defaultTrustManager() {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the platform's default trust store.
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        // Reached only when the factory returns no X509TrustManager.
        throw new IllegalStateException("No X509TrustManager available");
    }
}
