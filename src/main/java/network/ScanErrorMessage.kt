/*
 * Lazily builds the log message for a replay file scan that failed.
 */
package network

class ScanErrorMessage(private val error: String) : () -> String {
    override fun invoke() = "Error scanning replay files: $error"
}
