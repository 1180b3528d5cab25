package filters

import android.view.View
import model.LayoutNode

/**
 * Matches when the whole value [getViewValue] takes from the node and view matches [regex]; a
 * null value never matches.
 */
internal class RegexListFilter(
    private val regex: Regex,
    private val getViewValue: (LayoutNode, View?) -> String?,
) : BaseViewFilter() {
    override fun matches(mobileViewNode: LayoutNode, view: View?): Boolean {
        // A null value returns false before the regex runs.
        val value = getViewValue(mobileViewNode, view) ?: return false
        // Regex.matches needs the whole string to match, so "abc" fails against the regex "b".
        return regex.matches(value)
    }
}
