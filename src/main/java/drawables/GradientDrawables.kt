package drawables

import android.graphics.drawable.GradientDrawable
import android.os.Build

internal object GradientDrawables {
    /**
     * The solid colour for the drawable's current state, or else the first gradient colour; null
     * when neither is set (or below API 24, which cannot read them).
     */
    fun findGradientColor(drawable: GradientDrawable): Int? {
        // GradientDrawable's getColor and getColors exist from API 24 only.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null
        // Falls back to the state list's default colour when the current state has no entry of its
        // own.
        drawable.color?.let { return it.getColorForState(drawable.state, it.defaultColor) }
        return drawable.colors?.firstOrNull()
    }
}
