/*
 * Fixed info message supplier, logged after a remote fetch returns a config.
 */
package config

internal object FetchedRemoteConfigMessage : () -> String {
    override fun invoke(): String = "Fetched remote config"
}
