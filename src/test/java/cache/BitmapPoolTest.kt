/*
 * Checks that BitmapPool hands back a released bitmap of the size asked for, but drops one that is
 * over the pool's byte bound on its own.
 */
package cache

import android.graphics.Bitmap
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BitmapPoolTest {
    private val pool = BitmapPool.instance

    @Test
    fun releasedBitmapIsReusedUnlessItAloneIsOverTheBound() {
        val small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        pool.release(small)
        // Same object, not just a new bitmap of equal size.
        assertSame(small, pool.obtain(10, 10))
        // 1100 x 1000 ARGB is 4.4 MB, over the pool's 4 MB: it leaves the pool at once.
        val large = Bitmap.createBitmap(1100, 1000, Bitmap.Config.ARGB_8888)
        pool.release(large)
        // The large bitmap was never kept, so obtain has to make a different one.
        assertNotSame(large, pool.obtain(1100, 1000))
    }
}
