/*
 * Tracks the views being recorded. For each view it keeps the pre-draw listener, global layout
 * listener and window touch interceptor registered for it, plus mutable touch state: pending
 * positions, last point, last timestamp and current node.
 */
package viewtracking

import android.graphics.Point
import android.view.View
import curtains.touchEventInterceptors
import model.LayoutNode
import model.TouchPosition

internal class ViewTracker {
    var isTracking: Boolean = false

    /*
     * Stores the `ViewListeners` registered for each `View` being tracked.
     */
    val listenersByView: HashMap<View, ViewListeners> = HashMap()
    val trackedViews: MutableList<View> = ArrayList()

    var pendingPositions: ArrayList<TouchPosition> = ArrayList()
    var lastPoint: Point? = null
    var lastTimestamp: Long? = null
    var viewNode: LayoutNode? = null

    /**
     * de-registers the view from Window's onTouchEventInterceptor,
     * view tree's OnPreDraw & OnGlobalLayout listeners
     */
    fun untrackView(view: View) {
        // Untracking a view that was never tracked is harmless: the list removal does nothing, and
        // with no stored listeners the rest is skipped.
        trackedViews.remove(view)
        val listeners = listenersByView[view]
        if (listeners != null) {
            // Each registration is undone with the instance stored in ViewListeners, because only
            // that same instance can be unregistered.
            view.viewTreeObserver.removeOnPreDrawListener(listeners.preDrawListener)
            view.viewTreeObserver.removeOnGlobalLayoutListener(listeners.globalLayoutListener)
            listeners.window.touchEventInterceptors
                .remove(listeners.touchEventInterceptor)
            // The entry is dropped only after all three registrations are removed.
            listenersByView.remove(view)
        }
    }
}
