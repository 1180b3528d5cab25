/*
 * Fixed message supplier, noting that a remote config lacks its privacy section.
 */
package config

internal object MissingPrivacyConfigMessage : () -> String {
    override fun invoke(): String = "Missing privacy config in remote config"
}
