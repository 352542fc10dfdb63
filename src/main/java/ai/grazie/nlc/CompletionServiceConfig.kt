/*
 * Holds the fixed completion settings for each named profile and looks them up by exact name.
 */
package ai.grazie.nlc

/**
 * Settings sent with a completion request: totalNum is the number of completions asked for.
 */
data class CompletionServiceConfig(
    val totalNum: Int,
    val minLen: Int,
    val maxLen: Int,
    val minProb: Double,
    val minAvgLogProb: Double,
    val rankScoreTH: Double,
    val minAdditionLen: Int,
) {
    companion object {
        const val DEFAULT_PROFILE: CompletionProfile = "default"

        /**
         * Arguments follow constructor order: "default" asks for 5 completions with lengths 1 to
         * 10, and "long" asks for 3 with lengths 3 to 30 and minAdditionLen 3.
         */
        private val profiles = mapOf(
            DEFAULT_PROFILE to CompletionServiceConfig(5, 1, 10, 0.0, -10.0, 0.0, 1),
            "long" to CompletionServiceConfig(3, 3, 30, 0.0, -5.0, 0.0, 3),
        )

        /**
         * The preset config of a named profile; an unknown profile fails with IllegalArgumentException.
         */
        fun forProfile(profile: CompletionProfile): CompletionServiceConfig =
            requireNotNull(profiles[profile]) { "Unknown completion profile: $profile" }
    }
}
