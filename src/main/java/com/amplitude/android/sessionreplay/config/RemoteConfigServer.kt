/*
 * Fetches the session replay remote config with an HTTP GET, caches the raw response body in
 * ReplayStorage and parses it with Gson into a RemoteConfig. After fetch runs the request,
 * handleResponse drops non-200 responses, stores the body and parses it. fetchFromStorage parses
 * whatever body an earlier fetch saved under the same key. Both paths log a warning and return
 * null on a non-200 status or a JsonSyntaxException instead of throwing.
 */
package com.amplitude.android.sessionreplay.config

import app.SafeLogger
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import network.QueryParam
import network.SimpleUrlRequest
import network.SimpleUrlResponse
import config.RemoteConfigFetchErrorMessage
import config.RemoteConfigParseErrorMessage
import config.StorageConfigParseErrorMessage
import storage.ReplayStorage

class RemoteConfigServer(
    private val serverUrl: String,
    private val logger: SafeLogger
) {
    companion object {
        internal const val usServerUrl = "https://sr-client-cfg.amplitude.com/config"
        internal const val euServerUrl = "https://sr-client-cfg.eu.amplitude.com/config"

        /**
         * The same key is used by handleResponse to write the cached body and by fetchFromStorage
         * to read it.
         */
        internal const val storageKey = "remote-config"

        val gson: Gson = Gson().newBuilder().create()
    }

    internal fun fetch(
        apiKey: String,
        packageName: String,
        library: String,
        storage: ReplayStorage? = null
    ): RemoteConfig? {
        // The API key is sent both as a bearer header and as an api_key query parameter, and
        // config_keys is repeated so that both the privacy and the sampling entries are requested.
        val response = SimpleUrlRequest(
            method = "GET",
            url = serverUrl,
            body = null,
            headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "*/*",
                "Authorization" to "Bearer $apiKey",
                "X-Client-Version" to "2",
                "X-Client-Bundle-Id" to packageName,
                "X-Client-Library" to library,
                "X-Client-Platform" to "Android"
            ),
            queryParams = listOf(
                QueryParam("api_key", apiKey),
                QueryParam("config_keys", "sessionReplay.sr_android_privacy_config"),
                QueryParam("config_keys", "sessionReplay.sr_android_sampling_config")
            ),
            logger = logger
        ).execute()

        return handleResponse(response, storage)
    }

    private fun handleResponse(
        response: SimpleUrlResponse,
        storage: ReplayStorage?
    ): RemoteConfig? {
        if (response.code != 200) {
            logger.warnLazy(
                RemoteConfigFetchErrorMessage(
                    response
                )
            )
            return null
        }

        // The body is stored before parsing, so a body that fails to parse is still cached and
        // later read back by fetchFromStorage; a null body is stored as an empty string.
        storage?.putString(storageKey, response.body ?: "")

        return try {
            val remoteConfigResponse = gson.fromJson(
                response.body ?: "",
                RemoteConfigResponse::class.java
            )
            // Gson returns null for empty input, so the safe call yields null instead of throwing.
            remoteConfigResponse?.remoteConfig
        } catch (ex: JsonSyntaxException) {
            logger.warnLazy(
                RemoteConfigParseErrorMessage(
                    ex
                )
            )
            null
        }
    }

    internal fun fetchFromStorage(storage: ReplayStorage): RemoteConfig? {
        val response = storage.getString(storageKey, "")
        return try {
            val remoteConfigResponse = gson.fromJson(
                response,
                RemoteConfigResponse::class.java
            )
            remoteConfigResponse?.remoteConfig
        } catch (ex: JsonSyntaxException) {
            logger.warnLazy(
                StorageConfigParseErrorMessage(
                    ex
                )
            )
            null
        }
    }
}
