package com.amplitude.android.sessionreplay.config

import com.google.gson.annotations.SerializedName

/**
 * The config server's answer: the asked-for configs, by namespace.
 */
internal class RemoteConfigResponse(
    @SerializedName("configs")
    val remoteConfig: RemoteConfig?
)
