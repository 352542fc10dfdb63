// Stand-in for an outside HTTP client library: only the members this project calls.
package ai.grazie.client.common

/**
 * The body of an HTTP answer; null when the answer had none.
 */
class HTTPResponse(val content: String?)

/**
 * Blocking HTTP client that the library's caller hands in.
 */
interface HTTPClient {
    fun send(url: String, body: String, headers: Map<String, String>): HTTPResponse

    /**
     * Sends every request through [client] with the header `Authorization: Bearer <token>`.
     */
    class WithV3(private val client: HTTPClient, private val token: String) : HTTPClient {
        override fun send(url: String, body: String, headers: Map<String, String>): HTTPResponse =
            client.send(url, body, headers + ("Authorization" to "Bearer $token"))
    }
}
