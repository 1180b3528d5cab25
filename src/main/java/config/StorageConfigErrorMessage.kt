/*
 * Message supplier for failures while loading config from storage; it prints the exception's
 * toString.
 */
package config

internal class StorageConfigErrorMessage(private val exception: Exception) :
    () -> String {
    override fun invoke(): String = "Error updating config from storage: $exception"
}
