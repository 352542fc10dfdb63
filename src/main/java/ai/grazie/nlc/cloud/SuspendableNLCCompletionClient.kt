/*
 * Sends a sentence context and a typed prefix to a remote completion server and wraps the returned
 * strings as completions for that sentence. The constructor fixes the endpoint once from the
 * server address and auth type; each complete call then builds a request from the shared
 * completion config, posts it as JSON with the token, and dedupes the reply.
 */
package ai.grazie.nlc.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.client.common.model.RequestAuthType
import ai.grazie.nlc.CompletionServiceConfig
import ai.grazie.nlc.SentenceWithCompletions
import ai.grazie.nlc.SuspendableCompletionService
import ai.grazie.nlp.tokenizer.word.WhitespaceWordTokenizer
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.toLinkedSet
import kotlin.time.TimeSource
import kotlinx.serialization.Serializable

class SuspendableNLCCompletionClient(
  remote: Remote,
  private val completion: CompletionServiceConfig,
  client: SuspendableHTTPClient,
) : SuspendableCompletionService {
  companion object {
    private val logger: MPPLogger = LoggerFactory.create("ai.grazie.nlc.cloud.CloudAutoCompletion")
  }

  data class Remote(val server: String, val token: String, val type: RequestAuthType)

  private val clientWithAuth = SuspendableHTTPClient.WithV3(client, remote.token)
  private val url = when {
    remote.server.startsWith("https://") || remote.server.startsWith("http://localhost") -> when (remote.type) {
      RequestAuthType.Service -> "${remote.server}/service/v3/complete"
      RequestAuthType.User -> "${remote.server}/user/v3/complete"
    }
    else -> throw IllegalArgumentException(
      "http:// protocol can be used only for local start of Grazie Completion server")
  }

  override suspend fun complete(context: String, prefix: String): SentenceWithCompletions {
    // Contexts of fewer than two words get no completions
    if (WhitespaceWordTokenizer.tokenize(context).size < 2) return SentenceWithCompletions(context, prefix, emptyList())

    // Marks the start so the debug log can report how long building, sending and parsing took.
    val time = TimeSource.Monotonic.markNow()
    val request = Request(
      context, prefix,
      completion.totalNum,
      completion.minLen, completion.maxLen,
      completion.minProb, completion.minAvgLogProb,
      completion.rankScoreTH
    )
    val response: Response = clientWithAuth.sendAndGet(url, request, emptyMap(), JSON.Default)
    // Repeated strings from the server collapse into one entry, so a reply of a, b, a yields two
    // completions.
    val completions = response.completions.toLinkedSet()
    logger.debug { "NLC server responded in ${time.elapsedNow().inWholeMilliseconds} ms" }
    return SentenceWithCompletions(context, prefix, completions.map { SentenceWithCompletions.Completion(it) })
  }

  /**
   * Property names are the JSON field names sent to the server, so renaming any of them changes
   * the request format.
   */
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
  )

  @Serializable
  private data class Response(val completions: List<String>)
}
