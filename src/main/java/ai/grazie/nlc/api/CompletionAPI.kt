/*
 * Defines the wire shapes of the completion endpoint, with one JSON request and one JSON response.
 */
package ai.grazie.nlc.api

import ai.grazie.client.common.cloud.CloudAPI
import kotlinx.serialization.Serializable

/**
 * The completion endpoint of the cloud server, `<server>/<auth type>/v3/complete`.
 */
object CompletionAPI : CloudAPI {
    /**
     * This segment follows the auth type and version segments of the URL.
     */
    override val path: String = "complete"

    /**
     * Property names are snake_case because they are serialized as the JSON field names of the
     * request body.
     */
    @Serializable
    data class Request(
        val context: String,
        val prefix: String,
        val profile: String,
        val num_seqs: Int,
        val min_len: Int,
        val max_len: Int,
        val min_prob: Double,
        val min_avg_log_prob: Double,
        val rank_score_th: Double,
        val min_addition_len: Int,
    )

    /**
     * The answer carries bare completion strings only. The clients wrap these as Completion
     * values.
     */
    @Serializable
    data class Response(val completions: List<String>)
}
