/*
 * Runs four completion clients against one server with the same context and prefix, then prints
 * the completion texts each one returns. Two adapters connect java.net.http to the library's
 * blocking and suspending HTTP interfaces. Both adapters share one JDK client, post JSON, and turn
 * any status other than 200 into an error. The two cloud clients get the profile's preset config,
 * while the other two get the profile name. The arguments run: server, token, auth type, profile,
 * context, prefix.
 */
package ai.grazie.nlc.example

import ai.grazie.client.common.HTTPClient
import ai.grazie.client.common.HTTPResponse
import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.RequestAuthType
import ai.grazie.model.cloud.AuthType
import ai.grazie.nlc.CompletionServiceConfig
import ai.grazie.nlc.client.SuspendableNLCClient
import ai.grazie.nlc.cloud.NLCCompletionClient
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import ai.grazie.nlc.client.SuspendableNLCCompletionClient as ProfileClient
import ai.grazie.nlc.cloud.SuspendableNLCCompletionClient as CloudClient

private val http = HttpClient.newHttpClient()

/**
 * In Map plus the right side wins, so a "Content-Type" entry the caller passes is replaced by
 * application/json.
 */
private fun post(url: String, body: String, headers: Map<String, String>) = HttpRequest.newBuilder(URI(url))
    .POST(HttpRequest.BodyPublishers.ofString(body))
    .apply { (headers + ("Content-Type" to "application/json")).forEach { (name, value) -> header(name, value) } }
    .build()

/**
 * Any other status, even another 2xx, throws IllegalStateException with the message "HTTP <code>"
 * instead of returning the body.
 */
private fun HttpResponse<String>.answer() = HTTPResponse(body().takeIf { statusCode() == 200 } ?: error("HTTP ${statusCode()}"))

private val blockingClient = object : HTTPClient {
    override fun send(url: String, body: String, headers: Map<String, String>) =
        http.send(post(url, body, headers), HttpResponse.BodyHandlers.ofString()).answer()
}

/**
 * await suspends on the CompletableFuture from sendAsync, so no thread blocks while the answer is
 * pending.
 */
private val suspendableClient = object : SuspendableHTTPClient {
    override suspend fun send(url: String, body: String, headers: Map<String, String>) =
        http.sendAsync(post(url, body, headers), HttpResponse.BodyHandlers.ofString()).await().answer()
}

/**
 * Asks each client for completions: `server token Service|User profile context prefix`.
 */
fun main(args: Array<String>) = runBlocking {
    // Array destructuring stops at five components, which is why the sixth argument is read by
    // index below. Fewer than six arguments throw ArrayIndexOutOfBoundsException.
    val (server, token, type, profile, context) = args
    val prefix = args[5]
    // An unknown profile throws IllegalArgumentException here, before any client is built or any
    // request is sent.
    val config = CompletionServiceConfig.forProfile(profile)
    // valueOf is case-sensitive, so only "Service" or "User" pass. The fourth client parses the
    // same text again as AuthType.
    val authType = RequestAuthType.valueOf(type)
    // mapOf evaluates its pairs first and in order, so the four requests run one after another
    // before anything prints. One failing client prints nothing at all.
    val results = mapOf(
        "NLCCompletionClient" to NLCCompletionClient(
            NLCCompletionClient.Remote(server, token, authType), config, blockingClient
        ).complete(context, prefix),
        "cloud.SuspendableNLCCompletionClient" to CloudClient(
            CloudClient.Remote(server, token, authType), config, suspendableClient
        ).complete(context, prefix),
        "client.SuspendableNLCCompletionClient" to ProfileClient(
            ProfileClient.Remote(server, token, authType), suspendableClient
        ).complete(context, prefix, profile),
        "SuspendableNLCClient" to SuspendableNLCClient(
            server, AuthType.valueOf(type), SuspendableHTTPClient.WithV3(suspendableClient, token)
        ).complete(context, prefix, profile),
    )
    results.forEach { (name, result) -> println("$name: ${result.completions.map { it.text }}") }
}
