package filters

import android.view.View
import com.amplitude.android.sessionreplay.filter.ViewFilter
import model.LayoutNode

/**
 * Shared `or` for the filters here: the combined filter matches when either side matches.
 */
internal abstract class BaseViewFilter : ViewFilter {
    override infix fun or(other: ViewFilter): ViewFilter {
        // Held in a local so the anonymous filter's matches calls this filter, not itself. The
        // other filter is not asked once the first one matches.
        val first = this
        return object : BaseViewFilter() {
            override fun matches(mobileViewNode: LayoutNode, view: View?): Boolean =
                first.matches(mobileViewNode, view) || other.matches(mobileViewNode, view)
        }
    }
}
