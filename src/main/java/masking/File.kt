/*
 * Appends the string's bytes, encoded as UTF-8, to the end of the file, and closes the file after
 * each call.
 */
package masking

import java.io.File
import java.io.FileOutputStream

internal fun File.appendText(content: String) {
    FileOutputStream(this, true).use { fos ->
        fos.write(content.toByteArray())
        fos.flush()
    }
}
