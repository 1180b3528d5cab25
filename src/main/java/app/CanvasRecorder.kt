/*
 * Wraps a real canvas for a masked view's draw: the view draws on this bitmap-less Canvas
 * subclass, and each overridden call is passed on to the wrapped canvas. The text calls pass a
 * masked copy of their text instead. The wrapped canvas holds all the state, so save, restore,
 * transforms and clips are forwarded together to keep its save stack and matrix consistent. Shape,
 * image and paint calls pass through unchanged.
 */
package app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import masking.maskChars

/**
 * The canvas a masked view draws on: state, clip and drawing calls go to [canvas], text goes as
 * '*' of the same length. Calls not forwarded here (text on a path, positioned glyphs, ...) land on
 * this canvas, which has no bitmap, so they are dropped rather than drawn unmasked.
 */
@Suppress("DEPRECATION")
internal class CanvasRecorder(private val canvas: Canvas) : Canvas() {

    /**
     * Copies the sequence into a char array, masks it and makes a new String. Any spans on a
     * CharSequence are lost to toString, while the paint passed to the draw call still sets size
     * and colour.
     */
    private fun mask(text: CharSequence) = String(text.toString().toCharArray().maskChars())

    /**
     * Size queries report the wrapped canvas, so code that draws to fit the canvas sees the real
     * target rather than this one.
     */
    override fun getWidth() = canvas.width
    override fun getHeight() = canvas.height

    // Every save form ends in one of these, so the save count of the wrapped canvas stays in step
    // with restore.
    override fun save() = canvas.save()
    /**
     * Layer saves open on the wrapped canvas and count on its stack, so a later restore, which is
     * forwarded too, closes them.
     */
    @Deprecated("Deprecated in Java")
    override fun saveLayer(left: Float, top: Float, right: Float, bottom: Float, paint: Paint?, saveFlags: Int) =
        canvas.saveLayer(left, top, right, bottom, paint, saveFlags)
    @Deprecated("Deprecated in Java")
    override fun saveLayerAlpha(left: Float, top: Float, right: Float, bottom: Float, alpha: Int, saveFlags: Int) =
        canvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags)
    /**
     * Forwarded along with save. A restore left on this canvas would pop a stack that never
     * received the matching save.
     */
    override fun restore() = canvas.restore()
    /**
     * Views pair getSaveCount with restoreToCount. For example, with a wrapped count of 2, a view
     * saves twice to reach 4, then restoreToCount(2) returns the wrapped canvas to where the view
     * found it.
     */
    override fun getSaveCount() = canvas.saveCount
    override fun restoreToCount(saveCount: Int) = canvas.restoreToCount(saveCount)

    /**
     * Transforms apply to the wrapped canvas's matrix, so forwarded draws land where the view
     * placed them.
     */
    override fun translate(dx: Float, dy: Float) = canvas.translate(dx, dy)
    override fun scale(sx: Float, sy: Float) = canvas.scale(sx, sy)
    override fun rotate(degrees: Float) = canvas.rotate(degrees)
    override fun concat(matrix: Matrix?) = canvas.concat(matrix)

    /**
     * Clips narrow the wrapped canvas. Each returns whether the remaining clip is non-empty, as
     * the wrapped canvas reports it.
     */
    override fun clipRect(rect: Rect) = canvas.clipRect(rect)
    override fun clipRect(rect: RectF) = canvas.clipRect(rect)
    override fun clipRect(left: Float, top: Float, right: Float, bottom: Float) = canvas.clipRect(left, top, right, bottom)
    override fun clipRect(left: Int, top: Int, right: Int, bottom: Int) = canvas.clipRect(left, top, right, bottom)
    @Deprecated("Deprecated in Java")
    override fun clipPath(path: Path, op: Region.Op) = canvas.clipPath(path, op)
    // Layout draws only the lines inside the clip bounds.
    override fun getClipBounds(bounds: Rect) = canvas.getClipBounds(bounds)
    /**
     * True when the rect falls wholly outside the wrapped canvas's clip under its matrix. Skipped
     * content therefore matches what would have been clipped.
     */
    override fun quickReject(rect: RectF) = canvas.quickReject(rect)
    override fun quickReject(left: Float, top: Float, right: Float, bottom: Float) = canvas.quickReject(left, top, right, bottom)

    /**
     * Colour and paint fills cover the wrapped canvas's current clip, not the whole view.
     */
    override fun drawColor(color: Int) = canvas.drawColor(color)
    override fun drawColor(color: Int, mode: PorterDuff.Mode) = canvas.drawColor(color, mode)
    override fun drawPaint(paint: Paint) = canvas.drawPaint(paint)
    override fun drawRect(rect: RectF, paint: Paint) = canvas.drawRect(rect, paint)
    override fun drawRect(r: Rect, paint: Paint) = canvas.drawRect(r, paint)
    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) =
        canvas.drawRect(left, top, right, bottom, paint)
    override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) = canvas.drawRoundRect(rect, rx, ry, paint)
    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) =
        canvas.drawRoundRect(left, top, right, bottom, rx, ry, paint)
    override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) = canvas.drawCircle(cx, cy, radius, paint)
    override fun drawOval(oval: RectF, paint: Paint) = canvas.drawOval(oval, paint)
    override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) =
        canvas.drawLine(startX, startY, stopX, stopY, paint)
    override fun drawPath(path: Path, paint: Paint) = canvas.drawPath(path, paint)
    /**
     * Bitmaps are passed on unchanged; only text is masked here.
     */
    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) = canvas.drawBitmap(bitmap, left, top, paint)
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) = canvas.drawBitmap(bitmap, src, dst, paint)
    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) = canvas.drawBitmap(bitmap, src, dst, paint)
    override fun drawBitmap(bitmap: Bitmap, matrix: Matrix, paint: Paint?) = canvas.drawBitmap(bitmap, matrix, paint)
    override fun drawPatch(patch: NinePatch, dst: Rect, paint: Paint?) = canvas.drawPatch(patch, dst, paint)
    override fun drawPatch(patch: NinePatch, dst: RectF, paint: Paint?) = canvas.drawPatch(patch, dst, paint)

    // Text: the whole buffer is masked, so indexes and widths of runs stay as given.
    override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) =
        canvas.drawText(text.maskChars(), index, count, x, y, paint)
    /**
     * The whole string is masked before drawing, so start and end still index the masked string.
     * For example, drawText("hunter2", 2, 5, ...) draws the masked string's characters 2 to 4.
     */
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) = canvas.drawText(mask(text), x, y, paint)
    override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        canvas.drawText(mask(text), start, end, x, y, paint)
    override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) =
        canvas.drawText(mask(text), start, end, x, y, paint)
    /**
     * Shaping reads the context range around the run. Masking the whole array keeps index, count
     * and the context bounds valid and shapes the run against masked neighbours. isRtl passes
     * through unchanged.
     */
    override fun drawTextRun(
        text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int,
        x: Float, y: Float, isRtl: Boolean, paint: Paint,
    ) = canvas.drawTextRun(text.maskChars(), index, count, contextIndex, contextCount, x, y, isRtl, paint)
    /**
     * The same holds for CharSequence runs: start, end and the context bounds index into the
     * masked string.
     */
    override fun drawTextRun(
        text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int,
        x: Float, y: Float, isRtl: Boolean, paint: Paint,
    ) = canvas.drawTextRun(mask(text), start, end, contextStart, contextEnd, x, y, isRtl, paint)
}
