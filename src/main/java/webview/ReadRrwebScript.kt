package webview

import android.content.Context

/**
 * Reads the bundled amp-rrweb.js asset as text on each call and closes the reader afterwards.
 */
internal class ReadRrwebScript(private val context: Context) : () -> String {
  override fun invoke(): String {
    return context.assets.open("amp-rrweb.js").bufferedReader().use { it.readText() }
  }
}
