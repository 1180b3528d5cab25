/*
 * Builds real views in a Robolectric activity and runs SnapshotBuilder over them, checking the
 * node tree it makes, the rendered CSS, tree diffs, masking by level and by tag, and when a view
 * is captured again. Every test uses one blue vertical group that holds a text, two edit texts, an
 * image, a blocked text and a gone text. The view cache is a var: some tests swap in a new one and
 * call builder() again, and capture() always reads the current cache.
 */
package capture

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.SafeLogger
import app.ScreenshotCapture
import app.TreeDiff
import app.render.ImageContent
import app.render.NodeRenderer
import cache.CacheStore
import cache.ViewCache
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.MaskLevel
import com.amplitude.android.sessionreplay.config.PrivacyConfig
import masking.toBase64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import replay.StoreEventsRef
import webview.WebViewInjector
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnapshotBuilderTest {
    private val logger = SafeLogger(null)
    /**
     * setup() moves the activity through create, start and resume, so it has a window to lay views
     * out in.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val text = TextView(activity).apply { text = "Hello" }
    private val note = EditText(activity).apply { setText("note") }
    /**
     * Password variation of a text input; it is the one field that LIGHT masks in
     * eachMaskLevelAndAmpMaskInheritance.
     */
    private val password = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        setText("secret")
    }
    private val image = ImageView(activity).apply { setImageDrawable(ColorDrawable(Color.RED)); minimumHeight = 40 }
    /**
     * The amp-block tag makes this node blocked; the renderer draws it as a dotted red border.
     */
    private val blocked = TextView(activity).apply { text = "card"; tag = "amp-block" }
    /**
     * GONE, so the snapshot is expected to have no node for it.
     */
    private val hidden = TextView(activity).apply { text = "gone"; visibility = View.GONE }
    private val group = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.BLUE)
        listOf(text, note, password, image, blocked, hidden).forEach { addView(it) }
    }
    /**
     * This replay never records, because it is opted out, remote config is off and both URLs are
     * local. It is needed only as the receiver of StoreEventsRef for the WebView injector.
     */
    private val replay = SessionReplay(
        activity, "key", 1L, optOut = true, enableRemoteConfig = false,
        uploadServerUrl = "http://127.0.0.1:9/upload", configServerUrl = "http://127.0.0.1:9/config",
    )
    /**
     * Holds the node id of each view; id() reads it from here.
     */
    private val ids = CacheStore(true)
    private var viewCache = ViewCache(PrivacyConfig(MaskLevel.MEDIUM), logger)
    private var builder = builder()

    init {
        // Attaches the group and idles the main looper, so layout runs and the views have sizes
        // before any snapshot.
        activity.setContentView(group)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun builder() = SnapshotBuilder(logger, viewCache, ids, WebViewInjector(StoreEventsRef(replay), logger, activity))
    /**
     * The cast fails for a view that has no id yet, so call this only after buildTree.
     */
    private fun id(view: View) = ids.map[view] as Int
    /**
     * The capture kept for the view at pre-draw, found by its node id.
     */
    private fun capture(view: View) = viewCache.preDrawCache[id(view)]

    // Drawn masked when its picture differs from the view drawn as is.
    private fun masked(view: View) =
        !capture(view)!!.renderBitmap()!!.sameAs(ScreenshotCapture(WeakReference(view), logger, false, 0).renderBitmap())

    @Test
    fun snapshotKeepsVisibleViewsWithStableIdsAndMasksPasswordAtMedium() {
        val root = builder.buildTree(group)!!
        val nodes = TreeDiff.flatten(root)
        // The order is the group and then its children in the order they were added; the gone view
        // has no node.
        assertEquals(listOf(group, text, note, password, image, blocked).map(::id), nodes.map { it.nodeId })
        // A second build gives the same ids, so ids stay stable across snapshots.
        assertEquals(nodes.map { it.nodeId }, TreeDiff.flatten(builder.buildTree(group)!!).map { it.nodeId })
        assertEquals(Color.BLUE, root.backgroundColor)
        assertNull(root.capture!!.target)
        val blockedNode = nodes.last()
        assertTrue(blockedNode.isBlocked)
        assertNull(blockedNode.capture!!.target)
        // At MEDIUM the password is drawn masked and the plain text is not.
        assertTrue(masked(password))
        assertEquals(false, masked(text))
        // A child's hash and equality take its parent by id, not by the parent's own hash.
        assertTrue(HashSet(nodes).containsAll(nodes))
    }

    @Test
    fun renderGivesPositionPlaceholderAndImageClass() {
        // Elevation 3 is expected to come out as z-index:3 in the note's style.
        note.elevation = 3f
        note.background = GradientDrawable().apply { setColor(Color.GREEN); cornerRadius = 8f }
        // Per corner: an x and a y radius each.
        text.background = GradientDrawable().apply { cornerRadii = floatArrayOf(1f, 1f, 2f, 2f, 3f, 3f, 4f, 4f) }
        val root = builder.buildTree(group)!!
        // Index 3 is the image, because the gone view has no node and the blocked one is last.
        val imageNode = root.children!![3]
        // The renderer takes image data from the node, so the test fills it from the image view's
        // capture.
        imageNode.imageData = capture(image)!!.renderBitmap()!!.toBase64()
        val images = ArrayList<ImageContent>()
        // buildNode adds each image it meets to images while it renders the tree.
        val rendered = NodeRenderer.buildNode(root, images)
        // A node's box is its view's, also under a background with content padding (EditText's).
        listOf(2 to password, 3 to image).forEach { (i, view) ->
            val style = rendered.children[i].attributes["style"] as String
            // left is 0 because the vertical group stacks its children at x 0; top and the size
            // are the view's own.
            assertTrue(style, style.startsWith("position:absolute;left:0px;top:${view.top}px;width:${view.width}px;height:${view.height}px;"))
        }
        // Index 4 is the blocked text.
        assertTrue((rendered.children[4].attributes["style"] as String).contains("border:dotted;border-width:2px;border-color:red;"))
        // Blue is 0xFF0000FF, so the rgb part 0000ff followed by alpha ff gives #0000ffff.
        assertTrue((rendered.attributes["style"] as String).contains("background-color:#0000ffff;"))
        val noteStyle = rendered.children[1].attributes["style"] as String
        // Green 0xFF00FF00 gives #00ff00ff; cornerRadius 8 sets every corner, and top-left stands
        // for all of them here.
        assertTrue(noteStyle, listOf("background-color:#00ff00ff;", "border-top-left-radius:8px;", "z-index:3;").all(noteStyle::contains))
        val textStyle = rendered.children[0].attributes["style"] as String
        // The x radii 1 to 4 follow the order top-left, top-right, bottom-right, bottom-left,
        // which are the CSS corner names below.
        assertTrue(textStyle, listOf(1, 2, 3, 4).zip(listOf("top-left", "top-right", "bottom-right", "bottom-left"))
            .all { (radius, corner) -> textStyle.contains("border-$corner-radius:${radius}px;") })
        // single() requires exactly one image content, the one for the image view.
        val content = images.single()
        // The image node's class names its image content, which links the node to its CSS rule.
        assertEquals(rendered.children[3].attributes["class"], content.id)
        assertTrue(content.id.startsWith("bg-"))
        // The rule uses that class as its selector and sets the node's base64 WebP as a data-URL
        // background.
        assertTrue(NodeRenderer.buildImageCss(content.image, content.id)
            .startsWith(".${content.id} { background-image: url(data:image/webp;base64,${imageNode.imageData});"))
    }

    @Test
    fun diffAfterMoveAndRemoveGivesUpdateAndRemove() {
        val before = builder.buildTree(group)!!
        (text.layoutParams as MarginLayoutParams).leftMargin = 30
        // requestLayout, then idling the looper, applies the new margin and the removal before the
        // second build.
        text.requestLayout()
        group.removeView(blocked)
        shadowOf(Looper.getMainLooper()).idle()
        // diff takes lists of roots; each updated pair holds the new node second.
        val (added, removed, updated) = TreeDiff.diff(listOf(before), listOf(builder.buildTree(group)!!))
        assertTrue(added.isEmpty())
        assertEquals(listOf(id(blocked)), removed.map { it.nodeId })
        // Only the text moved, and its positionX is the 30 px margin; the views below it keep
        // their place because only left changed.
        assertEquals(listOf(id(text) to 30), updated.map { it.second.nodeId to it.second.positionX })
    }

    @Test
    fun screenshotOfDrawnViewIsWebpBase64() {
        // A WebP file starts with RIFF, then a four-byte size, then WEBP, so bytes 0 to 3 and 8 to
        // 11 are checked.
        val base64 = ScreenshotCapture(WeakReference(text), logger, false, 0).renderBitmap()!!.toBase64()!!
        val bytes = Base64.decode(base64, Base64.NO_WRAP)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WEBP", String(bytes, 8, 4))
    }

    @Test
    fun eachMaskLevelAndAmpMaskInheritance() {
        val views = listOf(text, note, password)
        // Each call makes a new cache and a new builder so that the level takes effect; masked()
        // then reads the new cache.
        fun maskedAt(level: MaskLevel?): List<Boolean> {
            viewCache = ViewCache(PrivacyConfig(level), logger)
            builder().buildTree(group)
            return views.map(::masked)
        }
        // With no level nothing is masked; LIGHT masks only the password, MEDIUM also the editable
        // note, and CONSERVATIVE plain text as well.
        assertEquals(listOf(false, false, false), maskedAt(null))
        assertEquals(listOf(false, false, true), maskedAt(MaskLevel.LIGHT))
        assertEquals(listOf(false, true, true), maskedAt(MaskLevel.MEDIUM))
        assertEquals(listOf(true, true, true), maskedAt(MaskLevel.CONSERVATIVE))
        // amp-mask on the parent masks every child, even when no level is set.
        group.tag = "amp-mask"
        assertEquals(listOf(true, true, true), maskedAt(null))
    }

    @Test
    fun ampUnmaskOverridesTheMaskLevel() {
        // amp-unmask keeps text and password unmasked under CONSERVATIVE; the untagged note stays
        // masked.
        text.tag = "amp-unmask"
        password.tag = "amp-unmask"
        viewCache = ViewCache(PrivacyConfig(MaskLevel.CONSERVATIVE), logger)
        builder().buildTree(group)
        assertEquals(listOf(false, true, false), listOf(text, note, password).map(::masked))
    }

    @Test
    fun recapturesOnlyWhenDirtyOrExpired() {
        group.background = GradientDrawable().apply { setColor(Color.GREEN) }
        builder.buildTree(group)
        // The first captures are kept so later checks can compare object identity.
        val (groupCapture, textCapture) = listOf(capture(group), capture(text))
        builder.buildTree(group)
        // Nothing changed, so the text's capture is reused.
        assertSame(textCapture, capture(text))
        text.invalidate()
        // invalidate marks the text dirty, and dispatching pre-draw runs the registered pre-draw
        // listeners before the next build.
        group.viewTreeObserver.dispatchOnPreDraw()
        builder.buildTree(group)
        assertNotSame(textCapture, capture(text))
        // A dirty view group is captured again only once its wait is over.
        assertSame(groupCapture, capture(group))
        // Sleeps past the group capture's waitMillis, with 50 ms to spare, so the group is due to
        // be captured again.
        Thread.sleep(groupCapture!!.waitMillis + 50)
        builder.buildTree(group)
        assertNotSame(groupCapture, capture(group))
    }
}
