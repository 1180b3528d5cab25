/*
 * Builds log text announcing an upload and counting its rrweb events.
 */
package replay

class UploadingEventsLog(private val events: ArrayList<*>) : () -> String {
    override fun invoke() = "Uploading ${events.size} rrweb events."
}
