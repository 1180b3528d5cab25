/*
 * Builds log text reporting how long a snapshot took, in milliseconds.
 */
package replay

class SnapshotCompleteLog(private val durationMs: Long) : () -> String {
    override fun invoke() = "snapshot complete ($durationMs ms)"
}
