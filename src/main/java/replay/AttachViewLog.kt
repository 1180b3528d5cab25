/*
 * Builds attach log text for a view, noting whether it is shown.
 */
package replay

import android.view.View

class AttachViewLog(private val view: View) : () -> String {
    override fun invoke() = "[attachToView] view=$view. Visible: ${view.isShown}"
}
