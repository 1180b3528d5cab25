/*
 * Sampling settings read by Gson from snake_case JSON keys; the Kotlin defaults enable capture
 * with a rate of 1.0.
 */
package com.amplitude.android.sessionreplay.config

import com.google.gson.annotations.SerializedName

data class SamplingConfig(
    @SerializedName("capture_enabled")
    val captureEnabled: Boolean? = true,
    @SerializedName("sample_rate")
    val sampleRate: Double? = 1.0
)
