// Stand-in for an outside logging library: only the members this project calls.
package ai.grazie.utils.mpp

import java.util.logging.Level
import java.util.logging.Logger

/** Writes through java.util.logging; debug is its FINE level. */
class MPPLogger(private val logger: Logger) {
    fun debug(message: () -> String) {
        if (logger.isLoggable(Level.FINE)) logger.fine(message())
    }
}

object LoggerFactory {
    fun create(name: String): MPPLogger = MPPLogger(Logger.getLogger(name))
}
