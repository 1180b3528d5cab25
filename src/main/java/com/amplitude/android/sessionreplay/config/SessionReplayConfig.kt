/*
 * Holds the Android privacy and sampling sections of the session replay config, read from their
 * JSON keys; either section may be missing, in which case it stays null.
 */
package com.amplitude.android.sessionreplay.config

import com.google.gson.annotations.SerializedName

public data class SessionReplayConfig(
    @SerializedName("sr_android_privacy_config")
    val privacyConfig: PrivacyConfig? = null,
    @SerializedName("sr_android_sampling_config")
    val samplingConfig: SamplingConfig? = null,
)
