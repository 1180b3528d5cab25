/*
 * Holds the fixed log text used when base64 bitmap rendering fails.
 */
package app

object BitmapBase64ErrorMessage : () -> String {
    override fun invoke() = "Error getting base64 for bitmap rendering"
}
