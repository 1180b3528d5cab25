/*
 * Fixed message supplier, noting that a remote config lacks its session replay section.
 */
package config

internal object MissingSessionReplayConfigMessage : () -> String {
    override fun invoke(): String = "Missing session replay config in remote config"
}
