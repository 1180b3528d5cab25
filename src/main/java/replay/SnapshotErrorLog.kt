/*
 * Builds error log text for a snapshot that failed to process.
 */
package replay

class SnapshotErrorLog(private val error: Throwable) : () -> String {
    override fun invoke() = "Error processing snapshot: $error"
}
