package ai.grazie.nlc

/**
 * Name of a preset completion config, see [CompletionServiceConfig.forProfile].
 */
typealias CompletionProfile = String
