/*
 * Sends a context and prefix to a remote completion server and turns the reply into a sentence
 * with its completions. The constructor checks the server address and picks the service or user
 * endpoint once. Each complete call builds a serialized request from a config and posts it through
 * a token-carrying client. It then drops duplicate completions and logs the elapsed time. The
 * profile overload resolves a config first and follows the same path.
 */
package ai.grazie.nlc.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.client.common.model.RequestAuthType
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.nlc.CompletionProfile
import ai.grazie.nlc.CompletionServiceConfig
import ai.grazie.nlc.SentenceWithCompletions
import ai.grazie.nlc.SentenceWithCompletions.Completion
import ai.grazie.nlc.SuspendableCompletionService
import ai.grazie.utils.toLinkedSet
import ai.grazie.utils.startTimer
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.LoggerFactory

import kotlinx.serialization.Serializable

class SuspendableNLCCompletionClient(remote: Remote, client: SuspendableHTTPClient) : SuspendableCompletionService {
    data class Remote(val server: String, val token: String, val type: RequestAuthType)

    private val clientWithAuth = SuspendableHTTPClient.WithV3(client, remote.token)
    /**
     * The check runs at construction, so a plain http address other than localhost throws before
     * any request is sent.
     */
    private val url: String = run {
        require(remote.server.startsWith("https://") || remote.server.startsWith("http://localhost")) {
            "http:// protocol can be used only for local start of Grazie Completion server"
        }

        when (remote.type) {
            RequestAuthType.Service -> "${remote.server}/service/v3/complete"
            RequestAuthType.User -> "${remote.server}/user/v3/complete"
        }
    }

    @Serializable
    private data class Request(
        val context: String,
        val prefix: String,
        val num_seqs: Int,
        val min_len: Int,
        val max_len: Int,
        val min_prob: Double,
        val min_avg_log_prob: Double,
        val rank_score_th: Double,
        val min_addition_len: Int
    )

    @Serializable
    private data class Response(val completions: List<String>)

    override suspend fun complete(context: String, prefix: String, profile: CompletionProfile): SentenceWithCompletions =
        complete(context, prefix, CompletionServiceConfig.forProfile(profile))

    /**
     * Arguments are passed by position, so their order must match Request's parameters; swapping
     * two same-typed ones, such as minProb and minAvgLogProb, would compile without error.
     */
    suspend fun complete(context: String, prefix: String, config: CompletionServiceConfig): SentenceWithCompletions {
        val time = startTimer()
        with(config) {
            val request = Request(
                context, prefix, totalNum, minLen, maxLen, minProb, minAvgLogProb, rankScoreTH, minAdditionLen
            )

            // Duplicate completions are dropped, keeping the server's order
            val rawResult = clientWithAuth.sendAndGet<Request, Response>(url, request, RequestOptions(), JSON.Default)
                .completions
                .toLinkedSet()

            // The timer also covers building the request, not only the network round trip.
            logger.debug { "NLC server responded in ${time.elapsedMillis()} ms" }
            val completions = rawResult.map { Completion(it) }.toTypedArray()
            return SentenceWithCompletions(context, prefix, completions)
        }
    }

    companion object {
        private val logger = LoggerFactory.create("ai.grazie.nlc.cloud.CloudAutoCompletion")
    }
}
