package cache

import androidx.collection.LruCache
import app.ScreenshotCapture

/**
 * LRU cache of ScreenshotCapture entries keyed by view id.
 *
 * - When an entry is removed without a replacement, the pre-draw listener registered
 *   for that view id is detached from the view, if the view is still reachable.
 */
class PreDrawCache(
    private val viewCache: ViewCache
) : LruCache<Int, ScreenshotCapture>(1000) {

    /**
     * Called when an entry is removed, updated, or evicted.
     */
    override fun entryRemoved(
        evicted: Boolean,
        key: Int,
        oldValue: ScreenshotCapture,
        newValue: ScreenshotCapture?
    ) {

        // Any failure during detach is swallowed so eviction never throws out of the cache's put
        // or remove.
        try {
            if (newValue == null) {
                // The listener is detached only when the view is still reachable; if it has been
                // collected, its map entry is left in place.
                viewCache.listeners[key]?.let { listener ->
                    oldValue.viewRef.get()?.let { view ->
                        viewCache.listeners.remove(key)
                        view.viewTreeObserver.removeOnPreDrawListener(listener)
                    }
                }
            }
        } catch (_: Throwable) {
        }
    }

}
