// Stand-in for an outside HTTP client library: only the members this project calls.
package ai.grazie.client.common.extensions

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.utils.json.JSON
import kotlinx.serialization.serializer

/**
 * Posts [body] serialized with [json] to [url] and parses the answer as [Resp]; an answer
 * without content throws NullPointerException.
 */
suspend inline fun <reified Req, reified Resp> SuspendableHTTPClient.sendAndGet(
    url: String,
    body: Req,
    options: RequestOptions,
    json: JSON,
): Resp = json.parse(serializer<Resp>(), send(url, json.string(serializer<Req>(), body), options.headers).content!!)

suspend inline fun <reified Req, reified Resp> SuspendableHTTPClient.sendAndGet(
    url: String,
    body: Req,
    headers: Map<String, String>,
    json: JSON,
): Resp = sendAndGet(url, body, RequestOptions(headers), json)
