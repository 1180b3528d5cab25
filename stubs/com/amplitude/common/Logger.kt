// Stand-in for the host analytics SDK's logger interface, which this library is handed by the
// app; written from this library's calls. Not the SDK's own code.
package com.amplitude.common

interface Logger {
    /** Levels in increasing order; a logger passes a level at or above its own mode. */
    enum class LogMode { DEBUG, INFO, WARN, ERROR, OFF }

    var logMode: LogMode

    fun debug(message: String)

    fun info(message: String)

    fun warn(message: String)

    fun error(message: String)
}
