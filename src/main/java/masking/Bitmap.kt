/*
 * Encodes a bitmap as a single-line base64 string of WebP data compressed at quality 50.
 */
package masking

import android.graphics.Bitmap
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream

private const val WEBP_COMPRESSION_QUALITY = 50

/**
 * Converts a [Bitmap] to base64.
 */
internal fun Bitmap.toBase64(): String? {
    // A bitmap with zero width or height, or one that is recycled, cannot be compressed, so it
    // gives null.
    if (this.width >
        0 &&
        this.height >
        0 &&
        !this.isRecycled
    ) {
        val outputStream = ByteArrayOutputStream(this.allocationByteCount)

        return outputStream.use { stream ->
            val format =
                if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.R
                ) {
                    Bitmap.CompressFormat.WEBP_LOSSY
                } else {
                    Bitmap.CompressFormat.WEBP
                }
            this.compress(format, WEBP_COMPRESSION_QUALITY, stream)
            // NO_WRAP keeps the base64 output free of line breaks.
            Base64.encodeToString(
                stream.toByteArray(),
                Base64.NO_WRAP,
            )
        }
    }
    return null
}
