/*
 * Builds a surface-copy failure message from a PixelCopy result code.
 */
package app

class CopySurfaceFailedMessage(
    private val errorCode: Int,
) : () -> String {
    override fun invoke() =
        "Failed to copy surface view to bitmap: $errorCode"
}
