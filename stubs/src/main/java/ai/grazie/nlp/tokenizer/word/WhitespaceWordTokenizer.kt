// Stand-in for an outside NLP library: only the members this project calls.
package ai.grazie.nlp.tokenizer.word

object WhitespaceWordTokenizer {
    /** The words of [text], split on whitespace. */
    fun tokenize(text: String): List<String> = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
}
