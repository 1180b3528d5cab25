/*
 * Builds a multi-line dump of a ConfigManager's current settings under a given header, as a lazy
 * message for the logger. Values are read each time invoke runs, not when the object is built.
 */
package config

import com.amplitude.android.sessionreplay.config.ConfigManager

internal class ConfigDumpMessage(private val configManager: ConfigManager, val header:String):  () -> String {
    override fun invoke(): String {
        return """
            -------------------------------------------
            $header
              configSource: ${configManager.configSource}
              apiKey: ${configManager.apiKey}
              optOut: ${configManager.optOut}
              enableRemoteConfig: ${configManager.enableRemoteConfig}
              captureEnabled: ${configManager.sessionReplayConfig.samplingConfig?.captureEnabled}
              sampleRate: ${configManager.sessionReplayConfig.samplingConfig?.sampleRate}
              maskLevel: ${configManager.sessionReplayConfig.privacyConfig?.maskLevel}
            -------------------------------------------
        """.trimIndent()
    }
}
