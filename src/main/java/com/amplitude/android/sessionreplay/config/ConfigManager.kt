package com.amplitude.android.sessionreplay.config

import android.content.Context
import app.BackgroundRunner
import app.SafeLogger
import config.ConfigDumpMessage
import config.FetchRemoteConfigAction
import config.MissingPrivacyConfigMessage
import config.MissingSamplingConfigMessage
import config.MissingSessionReplayConfigMessage
import config.StorageConfigErrorMessage
import storage.ReplayStorage

internal class ConfigManager(
    val apiKey: String,
    val optOut: Boolean,
    val enableRemoteConfig: Boolean,
    var sessionReplayConfig: SessionReplayConfig,
    val remoteConfigServer: RemoteConfigServer,
    val storage: ReplayStorage,
    private val sessionReplayDispatchers: BackgroundRunner,
    val sessionReplayLogger: SafeLogger
) {
    // will be updated
    var configSource: String = "local"

    internal fun logConfig(title: String = "Current Configuration:") {
        sessionReplayLogger.infoLazy(
            ConfigDumpMessage(
                this,
                title
            )
        )
    }

    /**
     * Fetches remote configuration.
     *
     * If remote config is disabled, the local configuration is kept. Otherwise:
     * - A configuration stored from an earlier fetch is applied first, if present
     * - A new fetch from the remote server is launched in the background
     *
     * @param context Android context
     * @param library Library identifier
     * @param onConfigChangedHandler Called with the previous and the new configuration
     */
    internal fun fetchRemoteConfig(
        context: Context,
        library: String,
        onConfigChangedHandler: (previousConfig: SessionReplayConfig, newConfig: SessionReplayConfig) -> Unit
    ) {
        // With remote config disabled neither the stored copy nor the server is consulted, so the
        // constructor's config stays in effect.
        if (!this.enableRemoteConfig) {
            sessionReplayLogger.info("Remote config disabled, using local config")
            logConfig()
            return
        }

        // Try to apply config in storage first, if possible
        try {
            val storedConfig = remoteConfigServer.fetchFromStorage(storage)
            if (storedConfig == null) {
                configSource = "local"
                sessionReplayLogger.warn("Missing stored config, using local config")
            } else {
                configSource = "storage"
                updateConfigWithRemoteConfig(storedConfig, onConfigChangedHandler)
            }
        } catch (e: Exception) {
            sessionReplayLogger.errorWithStack(e, StorageConfigErrorMessage(e))
        }

        // The fetch runs on the background runner; its result arrives later through
        // updateConfigWithRemoteConfig, after this method has returned.
        this.sessionReplayDispatchers.launch {
            FetchRemoteConfigAction(
                this@ConfigManager,
                context,
                library,
                onConfigChangedHandler
            )()
        }

        // This logs the config as it is now, which may already reflect the stored config but not
        // the pending fetch.
        logConfig()
    }

    internal fun updateConfigWithRemoteConfig(
        remoteConfig: RemoteConfig,
        onConfigChangedHandler: (previousConfig: SessionReplayConfig, newConfig: SessionReplayConfig) -> Unit
    ) {
        val sessionReplayConfig = remoteConfig.sessionReplayConfig
        if (sessionReplayConfig == null) {
            sessionReplayLogger.warnLazy(
                MissingSessionReplayConfigMessage
            )
            // A response without a sessionReplay section leaves the current config untouched and
            // the handler is not called.
            return
        }
        // Captured before the reassignment below so the handler receives both the old and the new
        // config.
        val previousSessionReplayConfig = this.sessionReplayConfig
        val privacyConfig = sessionReplayConfig.privacyConfig
        val samplingConfig = sessionReplayConfig.samplingConfig
        val localPrivacyConfig = this.sessionReplayConfig.privacyConfig
        val localSamplingConfig = this.sessionReplayConfig.samplingConfig
        val newSessionReplayConfig = SessionReplayConfig(
            privacyConfig = if (privacyConfig != null) {
                PrivacyConfig(
                    maskLevel = privacyConfig.maskLevel
                )
            } else {
                sessionReplayLogger.warnLazy(MissingPrivacyConfigMessage)
                // A missing privacy section keeps the local privacy config instead of resetting it
                // to defaults.
                localPrivacyConfig
            },
            samplingConfig = if (samplingConfig != null) {

                // Use local value unless remote config explicitly provides a non-null value
                val finalCaptureEnabled = samplingConfig.captureEnabled
                    ?: localSamplingConfig?.captureEnabled

                // Use local value unless remote config explicitly provides a non-null value
                val finalSampleRate = samplingConfig.sampleRate ?: localSamplingConfig?.sampleRate

                SamplingConfig(
                    captureEnabled = finalCaptureEnabled,
                    sampleRate = finalSampleRate
                )
            } else {
                sessionReplayLogger.warnLazy(
                    MissingSamplingConfigMessage
                )
                localSamplingConfig
            }
        )
        // The config is replaced before the handler runs, so the handler sees this instance
        // already updated.
        this.sessionReplayConfig = newSessionReplayConfig
        onConfigChangedHandler(previousSessionReplayConfig, newSessionReplayConfig)
    }
}
