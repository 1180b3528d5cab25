/*
 * Reads a drawable's fill colour, its padding and its corner radii by checking which drawable type
 * it is. Colour and padding reach through wrapper drawables to the drawable inside. Corner radii
 * come from a GradientDrawable's per-corner or single radius, or from a RippleDrawable's radius.
 * Each function gives null for the drawable types it does not handle.
 */
package masking

import app.SafeLogger
import drawables.GradientDrawables
import drawables.LayerDrawables
import drawables.RippleDrawables
import geometry.CornerRadii

import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable

/**
 * Gives a colour int, or null for unhandled types. An InsetDrawable recurses into the drawable it
 * wraps, so nested insets unwrap until some other type answers.
 */
internal fun Drawable.extractColor(): Int? {
    // RippleDrawable extends LayerDrawable, so its branch must come before the LayerDrawable
    // branch or it would never be reached.
    return when (this) {
        is ColorDrawable -> this.color
        is RippleDrawable -> {
            if (this.numberOfLayers > 0) {
                RippleDrawables.findRippleColor(this)
            } else {
                // a ripple without layers is handled as a plain layer drawable
                LayerDrawables.findFirstColor(this)
            }
        }
        is InsetDrawable -> {
            this.drawable?.extractColor()
        }
        is GradientDrawable -> GradientDrawables.findGradientColor(this)
        is LayerDrawable -> {
            LayerDrawables.findFirstColor(this)
        }
        else -> null
    }
}

/**
 * Padding comes from the drawable an InsetDrawable wraps, or from a RippleDrawable itself; other
 * types give null. An inset that wraps nothing still returns an empty Rect, not null.
 */
internal fun Drawable.getPaddingRect(): Rect? {
    val paddingRect = Rect()
    when (this) {
        is InsetDrawable -> {
            this.drawable?.getPadding(paddingRect)
            return paddingRect
        }
        is RippleDrawable -> {
            this.getPadding(paddingRect)
            return paddingRect
        }
        else -> {
            return null
        }
    }
}

/**
 * A GradientDrawable's per-corner radii win over its single cornerRadius. A RippleDrawable applies
 * its one radius to all four corners.
 */
internal fun Drawable.extractCornerRadii(logger: SafeLogger): CornerRadii? {
    // cornerRadii holds eight values, an x and a y radius per corner; the x radius of each corner
    // is read.
    fun GradientDrawable.extractCornerRadiiForPreApi30(): CornerRadii? {
        try {
            // cornerRadii is null when no per-corner radii were set, so the single-radius branch
            // below takes over.
            this.cornerRadii?.let {
                // Values are truncated to Int. For example, radii [12.5, 12.5, 0, 0, 8, 8, 0, 0]
                // give topLeft 12, topRight 0, bottomRight 8 and bottomLeft 0.
                return CornerRadii(
                    topLeft = it[0].toInt(),
                    topRight = it[2].toInt(),
                    bottomRight = it[4].toInt(),
                    bottomLeft = it[6].toInt(),
                )
            }
        } catch (_: Exception) {
            // A failure is logged and treated as absent, so the single-radius branch still runs.
            logger.error(
                "Error getting cornerRadii.",
            )
        }
        return null
    }

    return when (this) {
        is GradientDrawable -> {
            this.extractCornerRadiiForPreApi30()
                ?: if (this.cornerRadius > 0) {
                    val cornerRadiiPx = this.cornerRadius.toInt()
                    CornerRadii(
                        cornerRadiiPx,
                        cornerRadiiPx,
                        cornerRadiiPx,
                        cornerRadiiPx,
                    )
                } else {
                    null
                }
        }

        is RippleDrawable -> {
            when (val radius = this.radius) {
                RippleDrawable.RADIUS_AUTO -> {
                    // automatic radius: fall back to a fixed value
                    CornerRadii(10, 10, 10, 10)
                }

                0 -> {
                    null
                }

                else -> {
                    // The radius is already an Int, so it is used unchanged on all four corners.
                    CornerRadii(radius, radius, radius, radius)
                }
            }
        }
        else -> {
            null
        }
    }
}
