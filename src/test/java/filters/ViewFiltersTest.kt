/*
 * Checks ViewFilters matchers against LayoutNodes built by node, which differ only in class name,
 * sometimes with a real View passed as well.
 */
package filters

import android.widget.ImageView
import android.widget.TextView
import com.amplitude.android.sessionreplay.filter.ViewFilters
import model.LayoutNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewFiltersTest {
    private fun node(name: String) =
        LayoutNode(viewClassName = name, positionX = 0, positionY = 0, width = 1, height = 1)

    /**
     * Three class names; each expected list of results below follows this order.
     */
    private val names = listOf("android.widget.TextView", "x.MyButton", "x.AppCompatImageView")

    @Test
    fun classNameRegexListMatchesWholeNameAgainstAnyPattern() {
        val filter = ViewFilters.ViewClassNameRegexListFilter(setOf("android\\.widget\\..*", ".*Button"))
        // TextView matches the first pattern, MyButton the second, and AppCompatImageView neither,
        // so a node passes if any one pattern matches its whole name.
        assertEquals(listOf(true, true, false), names.map { filter.matches(node(it), null) })
        // An empty pattern set matches nothing, and so does a RegexListFilter whose extractor
        // returns null, even with ".*".
        val none = listOf(ViewFilters.ViewClassNameRegexListFilter(emptySet()), ViewFilters.RegexListFilter(setOf(".*")) { _, _ -> null })
        assertEquals(listOf(false, false), none.map { it.matches(node("x"), null) })
    }

    @Test
    fun fixedImageAndOrFilters() {
        val ctx = RuntimeEnvironment.getApplication()
        val image = ViewFilters.ImageViewFilter()
        // With no view, ImageViewFilter goes by the node's class name: only AppCompatImageView
        // matches.
        assertEquals(listOf(false, false, true), names.map { image.matches(node(it), null) })
        // With a view given, the view decides: an ImageView matches even on a TextView-named node,
        // and a TextView doesn't.
        assertEquals(listOf(true, false), listOf(ImageView(ctx), TextView(ctx)).map { image.matches(node(names[0]), it) })
        // NoFilter never matches and AllFilter always does; "or" matches if either side does, so
        // NoFilter or image matches the image node.
        assertEquals(
            listOf(false, true, true, false),
            listOf(ViewFilters.NoFilter, ViewFilters.AllFilter, ViewFilters.NoFilter or image, ViewFilters.NoFilter or ViewFilters.NoFilter)
                .map { it.matches(node(names[2]), null) },
        )
    }
}
