/*
 * Fixed message supplier, noting that a remote config lacks its sampling section.
 */
package config

internal object MissingSamplingConfigMessage : () -> String {
    override fun invoke(): String = "Missing sampling config in remote config"
}
