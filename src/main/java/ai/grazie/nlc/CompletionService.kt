/*
 * Defines one operation that turns a context string and a prefix into a SentenceWithCompletions
 * result.
 */
package ai.grazie.nlc

interface CompletionService {
    fun complete(context: String, prefix: String): SentenceWithCompletions
}
