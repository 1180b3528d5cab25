/*
 * Fetches remote session replay settings for this app package and library, then applies them to a
 * ConfigManager. A null fetch result keeps the current config. A result marks the source as remote
 * and then updates the config, passing the old and new configs to onConfigured. Any exception is
 * logged with its stack and not rethrown. The config is dumped afterwards in every case except a
 * null result.
 */
package config

import android.content.Context
import com.amplitude.android.sessionreplay.config.ConfigManager
import com.amplitude.android.sessionreplay.config.SessionReplayConfig

internal class FetchRemoteConfigAction(
    private val configManager: ConfigManager,
    private val context: Context,
    private val library: String,
    private val onConfigured: (previousConfig: SessionReplayConfig, newConfig: SessionReplayConfig) -> Unit,
) {
    suspend operator fun invoke() {
        try {
            val remoteConfig =
                configManager.remoteConfigServer.fetch(
                    configManager.apiKey,
                    context.packageName,
                    library,
                    configManager.storage,
                )
            if (remoteConfig == null) {
                configManager.sessionReplayLogger.debugLazy(
                    MissingRemoteConfigMessage(
                        configManager,
                    ),
                )
                // Returning here also skips logConfig below, so no config dump follows an empty
                // fetch.
                return
            }

            configManager.sessionReplayLogger.infoLazy(FetchedRemoteConfigMessage)

            // Set before the update, so logConfig below and MissingRemoteConfigMessage on later
            // fetches report the remote source.
            configManager.configSource = "remote"
            configManager.updateConfigWithRemoteConfig(
                remoteConfig,
                onConfigured,
            )
        } catch (e: Exception) {
            // Catching Exception keeps fetch and update failures from reaching the caller, and the
            // config is still logged.
            configManager.sessionReplayLogger.errorWithStack(
                e,
                RemoteConfigUpdateErrorMessage(e),
            )
        }

        configManager.logConfig()
    }
}
