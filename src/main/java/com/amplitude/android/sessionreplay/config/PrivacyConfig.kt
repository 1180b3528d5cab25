/*
 * Privacy settings read by Gson, where the JSON key defaultMaskLevel maps to maskLevel.
 */
package com.amplitude.android.sessionreplay.config

import com.google.gson.annotations.SerializedName

data class PrivacyConfig(
    @SerializedName("defaultMaskLevel")
    val maskLevel: MaskLevel? = MaskLevel.MEDIUM
)
