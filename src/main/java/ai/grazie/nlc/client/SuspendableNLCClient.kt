/*
 * Requests text completions from a cloud server and returns them as a sentence with its distinct
 * completions. The short overload builds a per-profile config and passes it to the long one, which
 * packs the config into a request, sends it through the inherited client and maps the reply.
 */
package ai.grazie.nlc.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.extensions.sendAndGet
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.nlc.CompletionServiceConfig
import ai.grazie.nlc.SentenceWithCompletions
import ai.grazie.nlc.SuspendableCompletionService
import ai.grazie.nlc.api.CompletionAPI
import ai.grazie.utils.json.JSON

public class SuspendableNLCClient(
    serverUrl: String,
    authType: AuthType,
    httpClient: SuspendableHTTPClient,
) : SuspendableCloudClient(serverUrl, authType, httpClient, json = JSON.Default, AuthVersion.V3), SuspendableCompletionService {
    /**
     * Uses the profile's default config, so callers who need other thresholds use the
     * four-argument overload.
     */
    override suspend fun complete(context: String, prefix: String, profile: String): SentenceWithCompletions {
        return complete(context, prefix, profile, CompletionServiceConfig.forProfile(profile))
    }

    public suspend fun complete(context: String, prefix: String, profile: String, config: CompletionServiceConfig): SentenceWithCompletions {
        // The arguments are positional, so their order must match the request's constructor.
        val requestParams = CompletionAPI.Request(
            context, prefix, profile, config.totalNum, config.minLen, config.maxLen, config.minProb,
            config.minAvgLogProb, config.rankScoreTH, config.minAdditionLen
        )
        val response: CompletionAPI.Response = httpClient.sendAndGet(
            url(CompletionAPI),
            requestParams,
            options = RequestOptions(),
            json = json
        )

        // distinct() relies on Completion equality, so repeated suggestions collapse into one and
        // the first-seen order is kept.
        val completions = response.completions.map { SentenceWithCompletions.Completion(it) }.distinct().toTypedArray()
        return SentenceWithCompletions(context, prefix, completions)
    }
}
