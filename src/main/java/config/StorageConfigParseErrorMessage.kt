/*
 * Message supplier that reports a JSON syntax error in stored config, showing only the exception
 * message.
 */
package config

import com.google.gson.JsonSyntaxException

internal class StorageConfigParseErrorMessage(private val exception: JsonSyntaxException) :
    () -> String {
    override fun invoke(): String = "Error parsing remote config from storage: ${exception.message}"
}
