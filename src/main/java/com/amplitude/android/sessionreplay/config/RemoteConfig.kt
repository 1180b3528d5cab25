/*
 * Gson-mapped wrapper whose sessionReplay key holds a nullable SessionReplayConfig; toString turns
 * the object back into JSON through a shared Gson instance.
 */
package com.amplitude.android.sessionreplay.config

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

internal data class RemoteConfig(
    @SerializedName("sessionReplay")
    val sessionReplayConfig: SessionReplayConfig?
) {
    override fun toString(): String {
        return gson.toJson(this)
    }

    companion object {
        val gson: Gson = Gson().newBuilder().create()
    }
}
