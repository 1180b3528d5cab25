/*
 * Message supplier for an empty remote fetch; the config source is read when it is invoked, not
 * when it is built.
 */
package config

import com.amplitude.android.sessionreplay.config.ConfigManager

internal class MissingRemoteConfigMessage(private val configManager: ConfigManager) :
    () -> String {
    override fun invoke(): String = "Missing remote config, using ${configManager.configSource} config"
}
