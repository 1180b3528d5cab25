/*
 * Builds error log text for a block that failed to clear.
 */
package replay

class ClearBlockError(private val error: Throwable) : () -> String {
    override fun invoke() = "Error clearing block: $error"
}
