// Stand-in for an outside HTTP client library: only the members this project calls.
package ai.grazie.client.common

/**
 * Suspending HTTP client that the library's caller hands in.
 */
interface SuspendableHTTPClient {
    suspend fun send(url: String, body: String, headers: Map<String, String>): HTTPResponse

    /**
     * Sends every request through [client] with the header `Authorization: Bearer <token>`.
     */
    class WithV3(private val client: SuspendableHTTPClient, private val token: String) : SuspendableHTTPClient {
        override suspend fun send(url: String, body: String, headers: Map<String, String>): HTTPResponse =
            client.send(url, body, headers + ("Authorization" to "Bearer $token"))
    }
}
