/*
 * Builds one OkHttp client per manager and runs blocking requests through it. The client gets TLS
 * from SSLUtil's trust managers, one millisecond timeout for all four phases, and an optional HTTP
 * proxy with Basic credentials. Callers get a manager from getInstance, then call execute.
 */
package ai.ixnevio.common.http

import ai.ixnevio.common.SSLUtil
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * The timeout is in milliseconds, so the default of 60000 is 60 seconds.
 */
class OkHttpClientManager private constructor(
    private val proxySettings: ProxySettings? = null,
    private val timeout: Long = 60000
) {
    /**
     * build() runs while this field is still null, so the fresh-builder branch is taken.
     */
    private var httpClient: OkHttpClient? = build()

    private fun build(): OkHttpClient {
        // The first element is cast to X509TrustManager, so any other type throws
        // ClassCastException.
        val trustAllCerts = SSLUtil.trustManagers()
        val sslContext = createSslContext(trustAllCerts)

        // A fresh client gets the TLS and timeout setup; an existing one keeps its own configuration
        var builder = if (httpClient == null) {
            OkHttpClient.Builder()
                .sslSocketFactory(sslContext.socketFactory, trustAllCerts[0] as X509TrustManager)
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .callTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .hostnameVerifier(OkHostnameVerifier)
        } else {
            httpClient!!.newBuilder()
        }

        proxySettings?.let {
            builder = builder.proxy(buildProxy(it))
            // Credentials are attached only when both username and password are set, so the
            // authenticator's non-null assertions hold.
            if (!(it.username == null || it.password == null)) {
                builder = builder.proxyAuthenticator(buildProxyAuthenticator(it))
            }
        }

        return builder.build()
    }

    private fun createSslContext(trustAllCerts: Array<TrustManager>): SSLContext {
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, trustAllCerts, SecureRandom())
        return sslContext
    }

    /**
     * The calling thread blocks until the response or the call timeout, and the caller must close
     * the Response.
     */
    fun execute(request: Request): Response {
        return httpClient!!.newCall(request).execute()
    }

    private fun buildProxy(proxySettings: ProxySettings): Proxy {
        return Proxy(Proxy.Type.HTTP, InetSocketAddress(proxySettings.host, proxySettings.port))
    }

    private fun buildProxyAuthenticator(proxySettings: ProxySettings): Authenticator {
        // On a proxy challenge this resends the request with a Basic-encoded username:password
        // header.
        return Authenticator { _, response ->
            val credential =
                Credentials.basic(proxySettings.username!!, proxySettings.password!!)
            response.request.newBuilder()
                .header("Proxy-Authorization", credential)
                .build()
        }
    }

    companion object {
        private var instance: OkHttpClientManager? = null

        @JvmStatic
        fun getInstance(proxySettings: ProxySettings? = null, timeOut: Long = 60000): OkHttpClientManager {
            // Each call builds a new manager and replaces the stored one, so no client is reused
            // between calls.
            instance = OkHttpClientManager(proxySettings, timeOut)
            return instance!!
        }

    }




}
