/*
 * Scans a RippleDrawable's layers in index order and returns the first color extractColor finds,
 * skipping the layer registered as the mask.
 */
package drawables

import android.annotation.TargetApi
import android.graphics.drawable.RippleDrawable
import android.os.Build
import masking.extractColor

internal object RippleDrawables {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun findRippleColor(drawable: RippleDrawable): Int? {
        // findIndexByLayerId is only called on API 23 and up. Below that, -1 matches no layer
        // index, so no layer is skipped.
        val maskId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                drawable.findIndexByLayerId(android.R.id.mask)
            } else {
                -1
            }

        repeat(drawable.numberOfLayers) {
            // ignore the mask
            if (maskId != it) {
                drawable.getDrawable(it)!!.extractColor()?.let { return it }
            }
        }
        return null
    }
}
