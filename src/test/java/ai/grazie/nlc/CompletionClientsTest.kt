package ai.grazie.nlc

import ai.grazie.client.common.HTTPClient
import ai.grazie.client.common.HTTPResponse
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.RequestAuthType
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
    var url: String? = null
    var headers: Map<String, String> = emptyMap()
    var body: JsonElement? = null

    override fun send(url: String, body: String, headers: Map<String, String>): HTTPResponse {
        this.url = url
        this.headers = headers
        this.body = Json.parseToJsonElement(body)
        return HTTPResponse("""{"completions": ["b", "a", "b"]}""")
    }

    val suspendable = object : SuspendableHTTPClient {
        override suspend fun send(url: String, body: String, headers: Map<String, String>) =
            this@Recorder.send(url, body, headers)
    }
}

class CompletionClientsTest {
    private val context = "hello big world"
    private val config = CompletionServiceConfig(4, 1, 9, 0.1, -2.0, 0.5, 2)
    private val configFields = """"num_seqs": 4, "min_len": 1, "max_len": 9, "min_prob": 0.1,
        "min_avg_log_prob": -2.0, "rank_score_th": 0.5"""
    private val collapsed = SentenceWithCompletions(context, "wo", listOf(Completion("b"), Completion("a")))

    private fun json(fields: String) = Json.parseToJsonElement("""{"context": "$context", "prefix": "wo", $fields}""")

    private fun Recorder.assertSent(url: String, fields: String) {
        assertEquals(url, this.url)
        assertEquals("Bearer tok", headers["Authorization"])
        assertEquals(json(fields), body)
    }

    private fun profileFields(profile: String) = with(CompletionServiceConfig.forProfile(profile)) {
        """"profile": "$profile", "num_seqs": $totalNum, "min_len": $minLen, "max_len": $maxLen, "min_prob": $minProb,
        "min_avg_log_prob": $minAvgLogProb, "rank_score_th": $rankScoreTH, "min_addition_len": $minAdditionLen"""
    }

    @Test
    fun `blocking client posts the config to the service URL`() {
        val http = Recorder()
        val remote = NLCCompletionClient.Remote("https://nlc.test", "tok", RequestAuthType.Service)
        assertEquals(collapsed, NLCCompletionClient(remote, config, http).complete(context, "wo"))
        http.assertSent("https://nlc.test/service/v3/complete", configFields)
    }

    @Test
    fun `suspendable cloud client posts its config to the user URL`() = runBlocking {
        val http = Recorder()
        val remote = CloudClient.Remote("https://nlc.test", "tok", RequestAuthType.User)
        assertEquals(collapsed, CloudClient(remote, config, http.suspendable).complete(context, "wo"))
        http.assertSent("https://nlc.test/user/v3/complete", configFields)
    }

    @Test
    fun `profile client completes by config and by profile`() = runBlocking {
        val http = Recorder()
        val client = ProfileClient(ProfileClient.Remote("http://localhost:8080", "tok", RequestAuthType.Service), http.suspendable)
        assertEquals(collapsed, client.complete(context, "wo", config))
        http.assertSent("http://localhost:8080/service/v3/complete", "$configFields, \"min_addition_len\": 2")
        assertEquals(collapsed, client.complete(context, "wo", "long"))
        http.assertSent("http://localhost:8080/service/v3/complete", profileFields("long").replace("\"profile\": \"long\", ", ""))
    }

    @Test
    fun `cloud client sends the profile with its config`() = runBlocking {
        val http = Recorder()
        val client = SuspendableNLCClient("https://nlc.test", AuthType.User, SuspendableHTTPClient.WithV3(http.suspendable, "tok"))
        assertEquals(collapsed, client.complete(context, "wo", "long"))
        http.assertSent("https://nlc.test/user/v3/complete", profileFields("long"))
        assertEquals(collapsed, client.complete(context, "wo", "default", config))
        http.assertSent("https://nlc.test/user/v3/complete", "\"profile\": \"default\", $configFields, \"min_addition_len\": 2")
    }

    @Test
    fun `a context of one word gets no completions and sends nothing`() = runBlocking {
        val http = Recorder()
        val empty = SentenceWithCompletions("hello ", "wo", emptyList())
        val remote = NLCCompletionClient.Remote("https://nlc.test", "tok", RequestAuthType.Service)
        assertEquals(empty, NLCCompletionClient(remote, config, http).complete("hello ", "wo"))
        val cloudRemote = CloudClient.Remote("https://nlc.test", "tok", RequestAuthType.Service)
        assertEquals(empty, CloudClient(cloudRemote, config, http.suspendable).complete("hello ", "wo"))
        assertNull(http.url)
    }

    @Test
    fun `plain http is refused unless the server is localhost`() {
        val http = Recorder()
        val server = "http://nlc.test"
        assertThrows<IllegalArgumentException> {
            NLCCompletionClient(NLCCompletionClient.Remote(server, "tok", RequestAuthType.Service), config, http)
        }
        assertThrows<IllegalArgumentException> {
            CloudClient(CloudClient.Remote(server, "tok", RequestAuthType.Service), config, http.suspendable)
        }
        assertThrows<IllegalArgumentException> {
            ProfileClient(ProfileClient.Remote(server, "tok", RequestAuthType.Service), http.suspendable)
        }
    }

    @Test
    fun `an unknown profile fails before any request`() {
        val http = Recorder()
        val client = SuspendableNLCClient("https://nlc.test", AuthType.Service, http.suspendable)
        val error = assertThrows<IllegalArgumentException> { runBlocking { client.complete(context, "wo", "nope") } }
        assertEquals("Unknown completion profile: nope", error.message)
        assertNull(http.url)
    }
}
