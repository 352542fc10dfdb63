// Stand-in for an outside utility library: only the members this project calls.
package ai.grazie.utils

import kotlin.time.TimeSource

/** The distinct elements in their first order. */
fun <T> Iterable<T>.toLinkedSet(): LinkedHashSet<T> = toCollection(LinkedHashSet())

class Timer internal constructor() {
    private val start = TimeSource.Monotonic.markNow()

    fun elapsedMillis(): Long = start.elapsedNow().inWholeMilliseconds
}

fun startTimer(): Timer = Timer()
