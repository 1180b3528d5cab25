package filters

import android.view.View
import android.widget.ImageView
import model.LayoutNode

/**
 * Matches image views: the view is an [ImageView], or, without a view, the node's class name
 * ends with "ImageView".
 */
internal object ImageViewFilter : BaseViewFilter() {
    /**
     * With a view, only its type counts, so any ImageView subclass matches. Without one, only the
     * name's suffix counts.
     */
    override fun matches(mobileViewNode: LayoutNode, view: View?): Boolean =
        if (view != null) view is ImageView else mobileViewNode.viewClassName.endsWith("ImageView")
}
