package com.amplitude.android.sessionreplay.config

import com.google.gson.annotations.SerializedName

/**
 * How much of the screen is masked; the serialized names are the ones the config server sends.
 */
enum class MaskLevel {
    /**
     * These strings must match what the config server sends. The constant names themselves can
     * change.
     */
    @SerializedName("light")
    LIGHT,

    @SerializedName("medium")
    MEDIUM,

    @SerializedName("conservative")
    CONSERVATIVE
}
