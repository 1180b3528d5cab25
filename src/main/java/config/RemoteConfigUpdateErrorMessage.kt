/*
 * Message supplier for failures while applying remote config; it prints the exception's toString,
 * class name included.
 */
package config

internal class RemoteConfigUpdateErrorMessage(private val exception: Exception) :
    () -> String {
    override fun invoke(): String = "Error updating config from remote: $exception"
}
