/*
 * Tracks which views carry a pre-draw listener and holds the per-view capture cache that those
 * listeners mark stale. addPreDrawListener registers a listener for an id not yet in listeners,
 * and the listener sets isDirty on that id's preDrawCache entry. PreDrawCache detaches the
 * listener when an entry is removed without a replacement.
 */
package cache

import android.view.View
import android.view.ViewTreeObserver
import app.SafeLogger
import com.amplitude.android.sessionreplay.config.PrivacyConfig

class ViewCache(
    var privacyConfig: PrivacyConfig,
    val logger:SafeLogger
) {
    fun addPreDrawListener(view: View, viewId: Int) {

        // The early return keeps repeated calls for the same id from stacking listeners on the
        // view's ViewTreeObserver.
        if(listeners.contains(viewId)) return
        val preDrawListener = ViewTreeObserver.OnPreDrawListener {
            // Marks the cached capture of a view that needs redrawing as dirty, which makes
            // SnapshotBuilder treat it as stale.
            if (view.isDirty) {
                preDrawCache[viewId]?.let { item ->
                    item.isDirty = true
                }
            }
            // Returning true lets the draw go ahead, so the listener only observes.
            true
        }
        view.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        // A view outside a window has the listener taken off again at once; for an attached view,
        // removal waits for the detach callback below.
        if (!view.isAttachedToWindow) {
            listeners.remove(viewId)
            view.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        } else {
            // Detach the pre-draw listener once the view leaves the window
            view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}

                override fun onViewDetachedFromWindow(v: View) {
                    // The callback unregisters itself, then clears the map entry and the pre-draw
                    // listener, so a later call for this id can register afresh.
                    view.removeOnAttachStateChangeListener(this)
                    listeners.remove(viewId)
                    view.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                }
            })
        }
        listeners[viewId] = preDrawListener
    }

    val preDrawCache = PreDrawCache(this)

    @JvmField
    val listeners = LinkedHashMap<Int, ViewTreeObserver.OnPreDrawListener>()
}
