/*
 * Holds the HTTP proxy address and the optional Basic credentials used by OkHttpClientManager.
 */
package ai.ixnevio.common.http

data class ProxySettings(
    val host: String,
    val port: Int,
    val username: String? = null,
    val password: String? = null
)
