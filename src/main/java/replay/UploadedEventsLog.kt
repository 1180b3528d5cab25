/*
 * Builds post-upload log text from the events list size and the response.
 */
package replay

import network.SimpleUrlResponse

class UploadedEventsLog(
    private val events: ArrayList<*>,
    private val result: SimpleUrlResponse,
) : () -> String {
    override fun invoke() =
        "Uploaded ${events.size} rrweb events, " +
            "${result.redirectCount} bytes uploaded."
}
