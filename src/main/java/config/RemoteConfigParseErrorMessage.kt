/*
 * Message supplier that reports a JSON syntax error in remote config, showing only the exception
 * message.
 */
package config

import com.google.gson.JsonSyntaxException

internal class RemoteConfigParseErrorMessage(private val exception: JsonSyntaxException) :
    () -> String {
    override fun invoke(): String = "Error parsing remote config: ${exception.message}"
}
