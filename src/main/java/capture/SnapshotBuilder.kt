/*
 * Walks a view hierarchy depth-first with an explicit stack and turns each visible view into a
 * LayoutNode linked to its parent. Views that are hidden or nearly transparent get no node, and
 * the children of those views and of blocked nodes are never visited. Each kept node takes on mask
 * tags from its parent. It then either hands an unmasked WebView to the injector, records a
 * ViewGroup's solid background colour, or reuses or replaces a cached ScreenshotCapture in
 * ViewCache, depending on dirtiness and age.
 */
package capture

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import app.IdGenerator
import app.SafeLogger
import app.ScreenshotCapture
import app.ViewKind
import cache.CacheStore
import cache.ViewCache
import com.amplitude.android.sessionreplay.config.MaskLevel
import masking.collectViewInfo
import masking.isTextInput
import model.LayoutNode
import webview.WebViewInjector
import java.lang.ref.WeakReference
import java.util.Stack

/**
 * Builds a LayoutNode tree from the view hierarchy.
 * Applies privacy rules for masking sensitive UI elements.
 */
internal class SnapshotBuilder(
    private val logger: SafeLogger,
    private val viewCache: ViewCache,
    private val nodeMirror: CacheStore,
    private val webViewManager: WebViewInjector,
) {

    fun buildTree(root: View): LayoutNode? {
        // Each entry pairs a view with its parent's node, so the walk needs no recursion.
        val stack = Stack<Pair<View, LayoutNode?>>()
        stack.push(Pair(root,null))
        var rootNode: LayoutNode? = null

        while (stack.isNotEmpty()) {
            val (view ,parent) = stack.pop()
            // The start time feeds the per-node elapsed time that is stored on the capture at the
            // end of the loop.
            val start : Long = System.currentTimeMillis()
            val node: LayoutNode? = if (view.visibility != View.VISIBLE || view.alpha < 0.001) {
                logger.debugLazy(ViewSkipMessage(view))
                null
            }else {
                // Ids stay stable per View instance: the first visit draws a new number from
                // IdGenerator.counter, and later builds find that number in nodeMirror.map.
                val viewId: Int = nodeMirror.map.getOrPut(view) { IdGenerator.counter.incrementAndGet() } as Int
                view.collectViewInfo(viewId, logger).also {
                    it.parent= parent
                    val parentName  =parent?.maskTag
                    // A parent tagged amp-mask forces amp-mask on the child. Otherwise the child's
                    // own tag wins, and the parent's tag fills in only when the child has none.
                    // For example, a parent amp-unmask with an untagged child gives amp-unmask,
                    // while a parent amp-mask with a child amp-unmask gives amp-mask.
                    it.maskTag = parentName.takeIf {
                        parentName=="amp-mask"
                    }?:it.maskTag ?: parentName
                    val capture = it.capture
                    if(!it.isBlocked){
                        // Only a WebView tagged amp-unmask goes to the injector, and it gets no
                        // screenshot capture here.
                        if(view is WebView && it.maskTag=="amp-unmask"){
                            webViewManager.attachToWebView(view,viewId)
                        } else if (view is ViewGroup && view.background is ColorDrawable) {
                            // A ViewGroup with a solid colour background stores that colour in
                            // backgroundColor and gets no screenshot.
                            it.backgroundColor = (view.background as ColorDrawable).color
                        } else {
                            val maskTag = it.maskTag
                            viewCache.addPreDrawListener(view,viewId)
                            val item = viewCache.preDrawCache[viewId]
                            // true when there is no cached capture or the cached one is stale
                            val needsCapture = item == null ||
                                    (item.viewKind?.ordinal ?: -1).let {
                                        // A null viewKind maps to -1 and falls to else, which
                                        // keeps the cached item. For example, a dirty VIEW_GROUP
                                        // entry 300 ms old with waitMillis 500 is reused, while at
                                        // 600 ms it is recaptured.
                                        when (it) {
                                            ViewKind.VIEW_GROUP.ordinal -> item.isDirty && (System.currentTimeMillis() - item.startTime) > item.waitMillis

                                            ViewKind.BASIC_VIEW.ordinal -> item.isDirty

                                            // Texture and surface views ignore isDirty and are
                                            // recaptured once the entry is older than 1000 ms.
                                            ViewKind.TEXTURE_VIEW.ordinal -> System.currentTimeMillis() - item.startTime > 1000

                                            ViewKind.SURFACE_VIEW.ordinal -> (System.currentTimeMillis() - item.startTime) > 1000

                                            else -> false
                                        }
                                    }
                            // This throws if collectViewInfo left capture null.
                            capture!!.target = when {
                                needsCapture -> {
                                    val viewRef = WeakReference(view)
                                    val isMaskedElement = viewRef.get().let { maskedView ->
                                        when {
                                            // An explicit amp-unmask overrides every mask level,
                                            // and amp-mask masks even when maskLevel is null.
                                            maskedView == null || maskTag=="amp-unmask" -> false
                                            maskTag=="amp-mask" -> true
                                            else -> viewCache.privacyConfig.maskLevel.let { level ->
                                                when (level) {
                                                    null -> false // default behavior and doesn't mask

                                                    // LIGHT masks only text inputs, MEDIUM also masks
                                                    // EditText, and CONSERVATIVE also masks every
                                                    // TextView.
                                                    MaskLevel.LIGHT ->
                                                        isTextInput(maskedView)

                                                    MaskLevel.MEDIUM ->
                                                        isTextInput(maskedView) || maskedView is EditText

                                                    MaskLevel.CONSERVATIVE ->
                                                        isTextInput(maskedView) || maskedView is EditText || isTextInput(maskedView) || maskedView is TextView

                                                }
                                            }
                                        }
                                    }
                                    ScreenshotCapture(
                                        viewRef,
                                        viewCache.logger,
                                        isMaskedElement,
                                        (System.currentTimeMillis())
                                    )
                                        .also {
                                            // The put replaces the old entry with a non-null
                                            // value, so PreDrawCache leaves the view's pre-draw
                                            // listener attached.
                                            viewCache.preDrawCache.put(viewId, it)
                                        }
                                }

                                else -> item
                            }
                        }
                    }
                }
            }

            // Stores the milliseconds spent on this node in the capture's timestamp field.
            node?.capture?.timestamp= (System.currentTimeMillis() - start )
            if (rootNode == null) rootNode = node
            // Inserting at index 0 undoes the stack's reversal. Children are pushed in order and
            // popped last-first, so prepending each one restores the view order, for example
            // child2, then child1, then child0 yields [child0, child1, child2].
            parent?.addChild(node,0)

            if (view is ViewGroup && node != null && !node.isBlocked) {
                // The deque is presized to the view's child count before the children are pushed.
                node.children = ArrayDeque(view.childCount)
                view.children.forEach { child ->  stack.push(child to node) }
            }
        }
        // This is null when the root view itself is hidden or transparent.
        return rootNode
    }
}
