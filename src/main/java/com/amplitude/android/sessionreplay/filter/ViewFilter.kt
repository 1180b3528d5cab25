package com.amplitude.android.sessionreplay.filter

import android.view.View
import model.LayoutNode

/**
 * Filters compose with or, so a combined filter matches when either side matches.
 */
internal interface ViewFilter {
    /**
     * Returns whether the given [mobileViewNode] and its attached [view] match this filter.
     *
     * @param mobileViewNode is the currently parsed node
     * @param view is the currently parsed [View]
     */
    fun matches(mobileViewNode: LayoutNode, view: View?): Boolean

    /**
     * Returns a [ViewFilter] that represents the logical disjunction of this predicate
     * and the [other] predicate.
     */
    infix fun or(other: ViewFilter): ViewFilter
}
