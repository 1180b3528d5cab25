package filters

import android.view.View
import model.LayoutNode

/**
 * Takes the node's view class name as the value to match.
 */
internal object ViewClassNameValue : (LayoutNode, View?) -> String? {
    /**
     * The view is ignored; the result always comes from the node alone.
     */
    override fun invoke(node: LayoutNode, view: View?): String = node.viewClassName
}
