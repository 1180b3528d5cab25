/*
 * Scans a LayerDrawable's layers in index order and returns the first color extractColor finds, or
 * null if no layer gives one.
 */
package drawables

import android.graphics.drawable.LayerDrawable
import masking.extractColor

internal object LayerDrawables {
    fun findFirstColor(drawable: LayerDrawable): Int? {
        repeat(drawable.numberOfLayers) {
            drawable.getDrawable(it)!!.extractColor()?.let { return it }
        }
        return null
    }
}
