/*
 * Rejects any node, whether or not a view is given.
 */
package filters

import android.view.View
import model.LayoutNode

/**
 * Matches no view.
 */
internal object NoneFilter : BaseViewFilter() {
    override fun matches(mobileViewNode: LayoutNode, view: View?): Boolean = false
}
