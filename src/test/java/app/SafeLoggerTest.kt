/*
 * Checks that SafeLogger passes a lazy message on only when the wrapped logger's mode allows that
 * level, never builds the message otherwise, and does nothing when there is no wrapped logger.
 */
package app

import com.amplitude.common.Logger
import com.amplitude.common.Logger.LogMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test

class SafeLoggerTest {
    /**
     * Records each line with a level letter in front; logMode is a var so the test can change it
     * partway through.
     */
    private class Recorder(override var logMode: LogMode) : Logger {
        val lines = mutableListOf<String>()
        override fun debug(message: String) { lines += "D $message" }
        override fun info(message: String) { lines += "I $message" }
        override fun warn(message: String) { lines += "W $message" }
        override fun error(message: String) { lines += "E $message" }
    }

    @Test
    fun lazyLevelsPassOrStopByDelegateMode() {
        val rec = Recorder(LogMode.WARN)
        val log = SafeLogger(rec)
        // At WARN, debug and info must not run their lambdas, because fail() would throw.
        log.debugLazy { fail(); "" }
        log.infoLazy { fail(); "" }
        log.warnLazy { "w" }
        log.errorLazy { "e" }
        // OFF also stops errorWithStack from building its message.
        rec.logMode = LogMode.OFF
        log.errorWithStack(RuntimeException()) { fail(); "" }
        rec.logMode = LogMode.DEBUG
        log.debugLazy { "d" }
        log.errorWithStack(RuntimeException("x")) { "s" }
        assertEquals(listOf("W w", "E e", "D d", "E s"), rec.lines.take(4))
        // After its message, errorWithStack logs a fifth line that starts with the exception's
        // string form.
        assert(rec.lines[4].startsWith("E java.lang.RuntimeException: x"))
    }

    @Test
    fun nullDelegateDoesNothing() {
        val log = SafeLogger(null)
        // With a null delegate the lambda is never called and isEnabled reports false.
        log.errorLazy { fail(); "" }
        log.error("x")
        assertFalse(log.isEnabled(LogMode.ERROR))
    }
}
