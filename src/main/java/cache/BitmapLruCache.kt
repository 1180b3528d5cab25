package cache

import android.graphics.Bitmap
import android.util.LruCache

/**
 * LRU cache of released bitmaps, bounded to 4 MB of allocated bitmap memory.
 *
 * When an entry is evicted or removed without a replacement, the bitmap is also
 * dropped from the pool's size buckets so it is no longer handed out for reuse.
 */
internal class BitmapLruCache(private val pool: BitmapPool) : LruCache<Bitmap, Bitmap>(4 * 1024 * 1024) {
    // Override sizeOf to define the memory size occupied by the key-value pair
    override fun sizeOf(key: Bitmap, value: Bitmap): Int {
        // Counts the memory backing the bitmap rather than width × height × bytes per pixel, so
        // the 4 MB bound tracks real allocation.
        return value.allocationByteCount
    }

    override fun entryRemoved(
        evicted: Boolean,
        key: Bitmap,
        oldValue: Bitmap,
        newValue: Bitmap?
    ) {
        // A null newValue means the entry left the cache outright; on replacement the bitmap stays
        // eligible for reuse.
        if (newValue == null) {
            pool.bitmapsBySize[key.width.toString() + "-" + key.height]?.remove(key)
        }
    }
}
