/*
 * Overridable defaults for internal options; maxStorageBytes defaults to 10,485,760 bytes.
 */
package com.amplitude.android.sessionreplay.internal

open class InternalOptions(
    open val pack: Boolean = true,
    open val logPayloads: Boolean = false,
    open val transform: Boolean = true,
    // 10 MB
    open val maxStorageBytes: Long = 10 * 1024 * 1024,
)
