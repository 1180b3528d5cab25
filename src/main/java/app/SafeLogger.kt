/*
 * Wraps a Logger that may be absent so callers can log without null checks; the lazy variants
 * build the message only when a delegate exists and its mode allows that level.
 */
package app

import com.amplitude.common.Logger

class SafeLogger(val delegate: Logger?) : Logger {
    /**
     * Reads as INFO when there is no delegate, and writes are dropped then.
     */
    override var logMode: Logger.LogMode
        get() = delegate?.logMode ?: Logger.LogMode.INFO
        set(value) {
            delegate?.logMode = value
        }

    fun debugLazy(message: () -> String) {
        if (delegate == null) return
        // The lambda runs only after this check, so filtered messages cost nothing to build.
        if (!isEnabled(Logger.LogMode.DEBUG)) return

        delegate.debug(message())
    }

    override fun debug(message: String) {
        delegate?.debug(message)
    }
    fun errorLazy(message: () -> String) {
        if (delegate == null) return
        if (!isEnabled(Logger.LogMode.ERROR)) return
        delegate.error(message())
    }
    override fun error(message: String) {
        delegate?.error(message)
    }

    fun errorWithStack(throwable: Throwable, message: () -> String) {
        if (delegate == null) return
        if (!isEnabled(Logger.LogMode.ERROR)) return

        delegate.error(message())
        // The stack trace is logged as a second error entry.
        delegate.error(throwable.stackTraceToString())
    }

    fun infoLazy(message: () -> String) {
        if (delegate == null) return
        if (!isEnabled(Logger.LogMode.INFO)) return

        delegate.info(message())
    }

    override fun info(message: String) {
        delegate?.info(message)
    }

    fun warnLazy(message: () -> String) {
        if (delegate == null) return
        if (!isEnabled(Logger.LogMode.WARN)) return
        delegate.warn(message())
    }
    override fun warn(message: String) {
        delegate?.warn(message)
    }

    /**
     * Compares enum order, so a level passes when the delegate's mode is at or before it.
     */
    fun isEnabled(logMode: Logger.LogMode): Boolean =
        delegate != null && delegate.logMode <= logMode
}
