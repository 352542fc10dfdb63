/*
 * Checks the four completion clients against Recorder, which keeps only the last URL,
 * Authorization header and JSON body, and always answers b, a, b. Each test builds a client,
 * completes "wo", compares the result with the expected value, then inspects what was sent. The
 * expected results show that duplicates are dropped in first order. They also show which clients
 * add profile or min_addition_len to the body. Other tests check that a one-word context, plain
 * http to a non-local host and an unknown profile all fail or return before any request.
 */
package ai.grazie.nlc

import ai.grazie.client.common.HTTPClient
import ai.grazie.client.common.HTTPResponse
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.RequestAuthType.Service
import ai.grazie.client.common.model.RequestAuthType.User
import ai.grazie.model.cloud.AuthType
import ai.grazie.nlc.SentenceWithCompletions.Completion
import ai.grazie.nlc.client.SuspendableNLCClient
import ai.grazie.nlc.cloud.NLCCompletionClient
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import ai.grazie.nlc.client.SuspendableNLCCompletionClient as ProfileClient
import ai.grazie.nlc.cloud.SuspendableNLCCompletionClient as CloudClient

/**
 * In-memory HTTP client: records the last request and answers with repeated completions.
 */
private class Recorder : HTTPClient {
    /**
     * These stay null until the first send, so assertNull on url proves that no request was made.
     */
    var url: String? = null
    var token: String? = null
    var body: JsonElement? = null

    override fun send(url: String, body: String, headers: Map<String, String>): HTTPResponse {
        this.url = url
        this.token = headers["Authorization"]
        // Parsing makes later comparisons ignore spacing and key order. A body that is not JSON
        // throws here.
        this.body = Json.parseToJsonElement(body)
        // The answer is fixed whatever the request holds. The repeated "b" exercises duplicate
        // removal.
        return HTTPResponse("""{"completions": ["b", "a", "b"]}""")
    }

    /**
     * Delegates to the same Recorder, so blocking and suspending clients are checked against one
     * shared set of recorded fields.
     */
    val suspendable = object : SuspendableHTTPClient {
        override suspend fun send(url: String, body: String, headers: Map<String, String>) =
            this@Recorder.send(url, body, headers)
    }
}

/**
 * JUnit Jupiter creates a new instance for each test, so every test starts with a fresh Recorder.
 */
class CompletionClientsTest {
    private val context = "hello big world"
    /**
     * These values differ from both presets, so a test can tell whether an explicit config or a
     * preset was sent. minAdditionLen is 2.
     */
    private val config = CompletionServiceConfig(4, 1, 9, 0.1, -2.0, 0.5, 2)
    private val long = CompletionServiceConfig.forProfile("long")
    /**
     * The answer b, a, b collapses to b, a, keeping first occurrences in order.
     */
    private val collapsed = SentenceWithCompletions(context, "wo", listOf(Completion("b"), Completion("a")))
    private val http = Recorder()

    /**
     * Only the last request is checked. The base body always holds seven fields. Extra text,
     * starting with a comma, adds profile or min_addition_len for the clients that send them.
     */
    private fun assertSent(url: String, c: CompletionServiceConfig, extra: String = "") {
        assertEquals(url, http.url)
        assertEquals("Bearer tok", http.token)
        val expected = """{"context": "$context", "prefix": "wo", "num_seqs": ${c.totalNum}, "min_len": ${c.minLen},
            "max_len": ${c.maxLen}, "min_prob": ${c.minProb}, "min_avg_log_prob": ${c.minAvgLogProb},
            "rank_score_th": ${c.rankScoreTH}$extra}"""
        // JsonObject equality rejects missing or extra keys, so a client must omit fields that are
        // not expected. Number literals are compared as text, so -2.0 must not arrive as -2.
        assertEquals(Json.parseToJsonElement(expected), http.body)
    }

    @Test
    fun `blocking client posts the config to the service URL`() {
        val client = NLCCompletionClient(NLCCompletionClient.Remote("https://nlc.test", "tok", Service), config, http)
        assertEquals(collapsed, client.complete(context, "wo"))
        // Service auth becomes the lowercase "service" path segment.
        assertSent("https://nlc.test/service/v3/complete", config)
    }

    @Test
    fun `suspendable cloud client posts its config to the user URL`() = runBlocking {
        val client = CloudClient(CloudClient.Remote("https://nlc.test", "tok", User), config, http.suspendable)
        assertEquals(collapsed, client.complete(context, "wo"))
        // User auth becomes the "user" segment, with the same config as the blocking client.
        assertSent("https://nlc.test/user/v3/complete", config)
    }

    @Test
    fun `profile client completes by config and by profile`() = runBlocking {
        // Plain http is accepted here only because the host is localhost.
        val client = ProfileClient(ProfileClient.Remote("http://localhost:8080", "tok", Service), http.suspendable)
        assertEquals(collapsed, client.complete(context, "wo", config))
        // Unlike the two cloud clients, this client also sends min_addition_len, taken from the
        // config passed in.
        assertSent("http://localhost:8080/service/v3/complete", config, ", \"min_addition_len\": 2")
        assertEquals(collapsed, client.complete(context, "wo", "long"))
        // The name "long" resolves to its preset values, but the profile name itself is not sent
        // by this client.
        assertSent("http://localhost:8080/service/v3/complete", long, ", \"min_addition_len\": ${long.minAdditionLen}")
    }

    @Test
    fun `cloud client sends the profile with its config`() = runBlocking {
        // Here the token reaches the request only through the WithV3 wrapper.
        val client = SuspendableNLCClient("https://nlc.test", AuthType.User, SuspendableHTTPClient.WithV3(http.suspendable, "tok"))
        assertEquals(collapsed, client.complete(context, "wo", "long"))
        // This client sends the profile name together with that profile's preset values.
        assertSent("https://nlc.test/user/v3/complete", long, ", \"profile\": \"long\", \"min_addition_len\": ${long.minAdditionLen}")
        assertEquals(collapsed, client.complete(context, "wo", "default", config))
        // When a config is given, its values are sent in place of the named preset's values, while
        // the name "default" is still sent.
        assertSent("https://nlc.test/user/v3/complete", config, ", \"profile\": \"default\", \"min_addition_len\": 2")
    }

    @Test
    fun `a context of one word gets no completions and sends nothing`() = runBlocking {
        // "hello " holds a single word. The result echoes context and prefix with an empty list.
        val empty = SentenceWithCompletions("hello ", "wo", emptyList())
        assertEquals(empty, NLCCompletionClient(NLCCompletionClient.Remote("https://nlc.test", "tok", Service), config, http).complete("hello ", "wo"))
        assertEquals(empty, CloudClient(CloudClient.Remote("https://nlc.test", "tok", Service), config, http.suspendable).complete("hello ", "wo"))
        // Null means neither client made an HTTP call.
        assertNull(http.url)
    }

    @Test
    fun `plain http is refused unless the server is localhost`() {
        // The check happens in the constructor, so it fails before any completion is asked for.
        assertThrows<IllegalArgumentException> { NLCCompletionClient(NLCCompletionClient.Remote("http://nlc.test", "tok", Service), config, http) }
        assertThrows<IllegalArgumentException> { CloudClient(CloudClient.Remote("http://nlc.test", "tok", Service), config, http.suspendable) }
        assertThrows<IllegalArgumentException> { ProfileClient(ProfileClient.Remote("http://nlc.test", "tok", Service), http.suspendable) }
    }

    @Test
    fun `an unknown profile fails before any request`() {
        // There is no token wrapper here, because the call fails before sending anything.
        val client = SuspendableNLCClient("https://nlc.test", AuthType.Service, http.suspendable)
        // complete suspends, so it runs inside runBlocking, and the exception propagates out to
        // assertThrows.
        val error = assertThrows<IllegalArgumentException> { runBlocking { client.complete(context, "wo", "nope") } }
        // The message comes from forProfile.
        assertEquals("Unknown completion profile: nope", error.message)
        assertNull(http.url)
    }
}
