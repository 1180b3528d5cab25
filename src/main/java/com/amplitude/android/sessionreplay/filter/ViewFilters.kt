/*
 * Builds ViewFilter instances: the shared none and all filters, the image view filter, and regex
 * filters over a value taken from each node and view.
 */
package com.amplitude.android.sessionreplay.filter

import android.view.View
import filters.AllViewsFilter
import filters.ImageViewFilter
import filters.NoneFilter
import filters.RegexListFilter
import filters.ViewClassNameValue
import model.LayoutNode

internal object ViewFilters {
    val NoFilter: ViewFilter = NoneFilter

    val AllFilter: ViewFilter = AllViewsFilter

    fun ImageViewFilter(): ViewFilter {
        return ImageViewFilter
    }

    fun RegexListFilter(
        regexList: Set<String>,
        getViewValue: (LayoutNode, View?) -> String?,
    ): ViewFilter {
        // The patterns are joined with | into a single alternation regex. For example, {"Foo",
        // "Bar.*"} becomes Foo|Bar.*.
        return RegexListFilter(regexList.joinToString("|").toRegex(), getViewValue)
    }

    fun ViewClassNameRegexListFilter(regexList: Set<String>): ViewFilter {
        return RegexListFilter(regexList, ViewClassNameValue)
    }
}
