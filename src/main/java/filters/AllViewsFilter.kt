/*
 * Accepts any node, whether or not a view is given.
 */
package filters

import android.view.View
import model.LayoutNode

/**
 * Matches every view.
 */
internal object AllViewsFilter : BaseViewFilter() {
    override fun matches(mobileViewNode: LayoutNode, view: View?): Boolean = true
}
