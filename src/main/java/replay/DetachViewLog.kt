/*
 * Builds log text for a view detach, naming the view.
 */
package replay

import android.view.View

class DetachViewLog(private val view: View) : () -> String {
    override fun invoke() = "[detachFromView] view=$view"
}
