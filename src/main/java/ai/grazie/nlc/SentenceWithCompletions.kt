/*
 * Holds a completion result as an immutable value.
 */
package ai.grazie.nlc

/**
 * The context and prefix that were completed, with the completions found for the prefix.
 */
data class SentenceWithCompletions(val context: String, val prefix: String, val completions: List<Completion>) {
    /**
     * Copying an array into a List makes data-class equality compare completions element by
     * element rather than by array identity.
     */
    constructor(context: String, prefix: String, completions: Array<Completion>) : this(context, prefix, completions.toList())

    data class Completion(val text: String)
}
