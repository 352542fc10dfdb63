/*
 * Sends a context and prefix to a remote completion endpoint and turns the returned strings into
 * completion candidates. The constructor checks the server address and picks the service or user
 * endpoint path from the auth type. complete then builds a Request from the config limits, posts
 * it as JSON through the token-carrying client, parses the Response and collects its completions
 * into a linked set. Contexts with fewer than two whitespace tokens skip the call and return no
 * completions.
 */
package ai.grazie.nlc.cloud

import ai.grazie.client.common.HTTPClient
import ai.grazie.client.common.model.RequestAuthType
import ai.grazie.nlc.CompletionService
import ai.grazie.nlc.CompletionServiceConfig
import ai.grazie.nlc.SentenceWithCompletions
import ai.grazie.nlp.tokenizer.word.WhitespaceWordTokenizer
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.toLinkedSet
import kotlin.time.TimeSource
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer

/**
 * Fetches completion candidates from Grazie completion server.
 */
public class NLCCompletionClient(
  remote: Remote,
  private val completion: CompletionServiceConfig,
  client: HTTPClient,
) : CompletionService {
  public companion object {
    private val logger = LoggerFactory.create("ai.grazie.nlc.cloud.CloudAutoCompletion")
  }

  public data class Remote(
    val server: String,
    val token: String,
    val type: RequestAuthType,
  )

  private val url: String

  private val clientWithAuth = HTTPClient.WithV3(client, remote.token)

  init {
    // Construction fails with IllegalArgumentException unless the server uses https or is a local
    // http address.
    require(remote.server.startsWith("https://") || remote.server.startsWith("http://localhost")) {
      "http:// protocol can be used only for local start of Grazie Completion server"
    }

    // The server string is joined as given, so a trailing slash in it yields a double slash in the
    // path.
    url = when (remote.type) {
      RequestAuthType.Service -> "${remote.server}/service/v3/complete"
      RequestAuthType.User -> "${remote.server}/user/v3/complete"
    }
  }

  /**
   * Property names such as num_seqs are serialized as written and become the JSON keys.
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
  private data class Response(
    val completions: List<String>,
  )

  override fun complete(context: String, prefix: String): SentenceWithCompletions {
    /**
     * A one-word context such as "Hello" returns an empty result without a network call.
     */
    if (WhitespaceWordTokenizer.tokenize(context).size < 2) return SentenceWithCompletions(context, prefix, emptyList())

    val timeBeforeCall = TimeSource.Monotonic.markNow()
    val request = Request(
      context,
      prefix,
      completion.totalNum,
      completion.minLen,
      completion.maxLen,
      completion.minProb,
      completion.minAvgLogProb,
      completion.rankScoreTH,
    )

    val response = clientWithAuth.send(url, JSON.Default.string(serializer<Request>(), request), emptyMap())

    /**
     * A response with no body throws NullPointerException here.
     */
    val completions = JSON.Default.parse(serializer<Response>(), response.content!!).completions.toLinkedSet()

    /**
     * The logged time covers serialization, the request and parsing.
     */
    logger.debug { "NLC server responded in ${timeBeforeCall.elapsedNow().inWholeMilliseconds} ms" }
    return SentenceWithCompletions(context, prefix, completions.map { SentenceWithCompletions.Completion(it) })
  }
}
