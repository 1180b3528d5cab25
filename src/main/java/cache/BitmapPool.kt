package cache

import android.graphics.Bitmap
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicInteger

class BitmapPool {
    companion object {
        @JvmField
        val instance = BitmapPool()
    }

    // secondary map for reusing bitmaps by (w,h)
    val bitmapsBySize = LinkedHashMap<String, MutableSet<Bitmap>>()

    /**
     * Returns an ARGB_8888 bitmap of the requested size, reusing a released one with matching
     * dimensions when available. A reused bitmap is taken out of its bucket so it is handed out
     * once.
     */
    fun obtain(width: Int, height: Int): Bitmap {

        synchronized(this) {
            val key = width.toString() + "-" + height
            // getOrPut leaves an empty set behind for sizes never released, so bitmapsBySize gains
            // a key for every size requested.
            val reusable = bitmapsBySize.getOrPut(key) { mutableSetOf() }.firstOrNull()
            reusable?.let {
                bitmapsBySize[key]?.remove(it)
            }
            val bitmap = reusable ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            return bitmap
        }

    }

    fun release(bitmap: Bitmap) {
        synchronized(this) {
            val key = bitmap.width.toString() + "-" + bitmap.height
            val map = bitmapsBySize.getOrPut(key) { mutableSetOf() }
            map.add(bitmap)
            // Adding to the LRU may evict older bitmaps, or this one when it alone is over the
            // bound; entryRemoved runs inside this same lock and prunes them from their buckets.
            cache.put(bitmap, bitmap)
        }
    }

    /**
     * Passes this before later properties are initialised; the cache must not call back into the
     * pool during construction.
     */
    private val cache = BitmapLruCache(this)

    private val counter = AtomicInteger(0)
}
