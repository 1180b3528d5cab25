/*
 * Message supplier that reports a failed remote config request with the response's code and body.
 */
package config

import network.SimpleUrlResponse

internal class RemoteConfigFetchErrorMessage(private val errorDetails: SimpleUrlResponse) :
    () -> String {
    override fun invoke(): String = "Error fetching remote config: ${errorDetails.code} ${errorDetails.body}"
}
