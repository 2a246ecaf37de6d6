package ai.ixnevio.common;

import lombok.experimental.UtilityClass;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.security.cert.X509Certificate;

/**
 * Trust managers for the HTTP clients, which accept every server certificate (the clients also skip host name checks).
 */
@UtilityClass
public class SSLUtil {

    public static TrustManager[] trustManagers() {
        return new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                // every client is trusted
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // every server is trusted
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
    }
}
