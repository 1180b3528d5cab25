/*
 * Builds a LayoutNode snapshot of one view: its class, position, size, transform, mask tags and a
 * weak handle for capture, plus colour and corner radii from its background. A WebView becomes an
 * iframe node whose position and size are divided by screen density, with zero scroll. Other views
 * keep raw pixel values, which are offset by the on-screen location only when the view is the
 * root. parentId is always null here.
 */
package masking

import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.DrawableEntry
import app.SafeLogger
import model.LayoutNode
import java.lang.ref.WeakReference

/**
 * Only a String tag can match, and matching ignores case; for example, "AMP-Mask" matches
 * "amp-mask". A missing or non-string tag gives false.
 */
internal fun View.hasTag(tag: String): Boolean {
    return (this.tag as? String)?.equals(tag, ignoreCase = true) == true
}

internal fun View.collectViewInfo(viewId: Int, logger: SafeLogger): LayoutNode {
    // Stays {0, 0} for a view that is not the root, so its position is its left and top within its
    // parent.
    val location = IntArray(2)
    // get global coordinates at the very beginning
    // if root view, get location device
    if (this == this.rootView) {
        this.getLocationOnScreen(location) //window position
    }


    // Used only to scale WebView values; for example, x of 550 px at density 2.75 gives 200.
    val density = this.context.resources.displayMetrics.density

    val layoutSnapshot: LayoutNode = if (this is WebView) {
        val name = this::class.java.name
        val alwaysBlock = this.hasTag("amp-block")
        // Uses x and y, which include translation, rather than left and top, and ignores the root
        // offset. Division truncates, so 551 / 2.75 gives 200.
        val x = (this.x/density).toInt()
        val y =  (this.y/density).toInt()
        val z =  this.z
        val width =  (this.width/density).toInt()
        val height =  (this.height/density).toInt()
        // Copies the matrix, so later changes to the view's matrix do not alter the snapshot.
        val matrix = Matrix(this.matrix)
        // A weak reference, so the snapshot does not keep the view alive.
        val drawableEntry = DrawableEntry(
            WeakReference(this), 0,
        )
        // Only an amp-mask or amp-unmask tag is recorded here. amp-block goes into isBlocked
        // instead, and any other tag gives null.
        val tag = if (this.hasTag("amp-mask")) {
            "amp-mask"
        } else if (this.hasTag("amp-unmask")) {
            "amp-unmask"
        } else {
            null
        }
        LayoutNode(
            nodeId = viewId,
            viewClassName = name,
            parentId = null,
            maskTag = tag,
            isBlocked = alwaysBlock,
            tagName = "iframe",
            positionX = x,
            positionY = y,
            z = z,
            width = width,
            height = height,
            scrollX = 0,
            scrollY = 0,
            transform = matrix,
            capture = drawableEntry,
            density = density
        )

    } else {
        val name = this::class.java.name
        val alwaysBlock = this.hasTag("amp-block")
        // For example, a root view at screen position (0, 63) with top 0 gets y 63, while a child
        // keeps its top relative to its parent.
        val x = this.left + location[0]
        val y =  this.top + location[1]
        val z =  this.z
        val width =  this.width
        val height = this.height
        // Scroll offsets are recorded only for views that are not WebViews; WebView nodes always
        // record 0.
        val scrollX =  this.scrollX
        val scrollY =  this.scrollY
        val matrix = Matrix(this.matrix)
        val drawableEntry = DrawableEntry(
            WeakReference(this), 0,
        )
        val tag = if (this.hasTag("amp-mask")) {
            "amp-mask"
        } else if (this.hasTag("amp-unmask")) {
            "amp-unmask"
        } else {
            null
        }
        LayoutNode(
            nodeId = viewId,
            viewClassName = name,
            parentId = null,
            maskTag = tag,
            isBlocked = alwaysBlock,
            positionX = x,
            positionY = y,
            z = z,
            width = width,
            height = height,
            scrollX = scrollX,
            scrollY = scrollY,
            transform = matrix,
            capture = drawableEntry
        )
    }

        // clipChildren exists only on ViewGroup, so it is set after construction and only for
        // groups.
        if (this is ViewGroup) {
        layoutSnapshot.clipChildren = this.clipChildren
    }
    // The background gives the node's colour and corner radii, which the
    // renderer reads; the node's box stays the view's own.
    this.background?.let { background ->
        layoutSnapshot.backgroundColor = background.extractColor()
        layoutSnapshot.cornerRadii = background.extractCornerRadii(logger)
    }
    return layoutSnapshot
}
