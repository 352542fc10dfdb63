package ai.grazie.nlc

/**
 * Suspending contract for producing completions of a prefix within surrounding context.
 * An implementation overrides at least one of the two forms; each falls back on the other.
 */
interface SuspendableCompletionService {
    /** Completes with the config of [CompletionServiceConfig.DEFAULT_PROFILE]. */
    suspend fun complete(context: String, prefix: String): SentenceWithCompletions =
        complete(context, prefix, CompletionServiceConfig.DEFAULT_PROFILE)

    /** Completes with the config of [profile]; a service without profiles ignores it. */
    suspend fun complete(context: String, prefix: String, profile: CompletionProfile): SentenceWithCompletions =
        complete(context, prefix)
}
