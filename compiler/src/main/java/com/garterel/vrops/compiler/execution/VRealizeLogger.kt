/*
 * Adapts the platform adapter Logger to the ILogger interface, passing each message, with its
 * optional throwable, to the method of the same level on the wrapped logger. Debug, info and trace
 * enablement comes from the wrapped logger, while fatal, error and warn report enabled regardless
 * of its settings.
 */
package com.garterel.vrops.compiler.execution

import com.garterel.exuno.logging.ILogger
import com.integrien.alive.common.adapter3.Logger

/*
ILogger backed by the adapter's Logger
*/
class VRealizeLogger(private val logger: Logger) : ILogger {

    // Fatal, error and warn are always enabled
    override fun isFatalEnabled() = true
    override fun isErrorEnabled() = true
    /**
     * Read from the wrapped logger on every call, so a level change there shows up at once.
     */
    override fun isDebugEnabled() = logger.isDebugEnabled
    override fun isInfoEnabled() = logger.isInfoEnabled
    override fun isWarnEnabled() = true
    override fun isTraceEnabled() = logger.isTraceEnabled

    override fun fatal(message: String) {
        logger.fatal(message)
    }

    override fun fatal(message: String, throwable: Throwable?) {
        // A null throwable is passed through unchanged; the wrapped logger decides how to log it.
        logger.fatal(message, throwable)
    }

    override fun error(message: String) {
        logger.error(message)
    }

    override fun error(message: String, throwable: Throwable?) {
        logger.error(message, throwable)
    }

    override fun warn(message: String) {
        logger.warn(message)
    }

    override fun warn(message: String, throwable: Throwable?) {
        logger.warn(message, throwable)
    }

    override fun info(message: String) {
        logger.info(message)
    }

    override fun info(message: String, throwable: Throwable?) {
        logger.info(message, throwable)
    }

    override fun debug(message: String) {
        logger.debug(message)
    }

    override fun debug(message: String, throwable: Throwable?) {
        logger.debug(message, throwable)
    }

    override fun trace(message: String) {
        // Trace output is forwarded even when isTraceEnabled is false; callers that want to skip
        // building messages must check first.
        logger.trace(message)
    }

    override fun trace(message: String, throwable: Throwable?) {
        logger.trace(message, throwable)
    }
}
