// Stand-in for the real completion server: completes the prefix from the context's own words.
package ai.grazie.nlc.server

import ai.grazie.nlp.tokenizer.word.WhitespaceWordTokenizer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.*

/**
 * Serves `/service/v3/complete` and `/user/v3/complete` on localhost at the port given
 * (8080 when none).
 */
fun main(args: Array<String>) {
    val server = HttpServer.create(InetSocketAddress("localhost", args.firstOrNull()?.toInt() ?: 8080), 0)
    for (type in listOf("service", "user")) server.createContext("/$type/v3/complete", ::complete)
    server.start()
}

/**
 * Each word of the context, in order, that starts with the prefix and is longer by at least
 * max(1, min_addition_len) characters gives the rest of the word; at most num_seqs of them.
 */
private fun complete(exchange: HttpExchange) = exchange.use {
    if (it.requestMethod != "POST") return it.sendResponseHeaders(405, -1)
    if (it.requestHeaders.getFirst("Authorization") == null) return it.sendResponseHeaders(401, -1)
    val request = Json.parseToJsonElement(it.requestBody.reader().readText()).jsonObject
    val prefix = request.getValue("prefix").jsonPrimitive.content
    val minAddition = maxOf(1, request["min_addition_len"]?.jsonPrimitive?.int ?: 1)
    val completions = WhitespaceWordTokenizer.tokenize(request.getValue("context").jsonPrimitive.content)
        .filter { word -> word.startsWith(prefix) && word.length - prefix.length >= minAddition }
        .take(request.getValue("num_seqs").jsonPrimitive.int)
        .map { word -> JsonPrimitive(word.removePrefix(prefix)) }
    val answer = JsonObject(mapOf("completions" to JsonArray(completions))).toString().toByteArray()
    it.responseHeaders.add("Content-Type", "application/json")
    it.sendResponseHeaders(200, answer.size.toLong())
    it.responseBody.write(answer)
}
