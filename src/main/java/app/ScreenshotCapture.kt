/*
 * Captures one view when the object is built and later turns that capture into a scaled bitmap.
 * The init block picks the path by view type. View groups record only their background. Masked
 * views and ordinary views record a full draw into a Picture. Texture and surface views request an
 * asynchronous PixelCopy into a pooled bitmap on their own HandlerThread, from API 24 on.
 * renderBitmap prefers that copied bitmap and otherwise draws the Picture into a new ARGB_8888
 * bitmap sized by scale, while the copy callbacks clear the bitmap on failure.
 */
package app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.RequiresApi
import cache.BitmapPool
import java.lang.ref.WeakReference
import kotlin.time.TimeSource

class ScreenshotCapture(
    val viewRef: WeakReference<View>,
    val logger: SafeLogger,
    masked: Boolean,
    val startTime: Long
) {
    var label: String? = null

    /**
     * Sizes are read once here. A view that has already been collected gives 0, which makes
     * renderBitmap return null.
     */
    val width = viewRef.get()?.width ?: 0
    val height = viewRef.get()?.height ?: 0
    var picture: Picture? = null
    /**
     * For a 400x200 ordinary view, scale 0.5 gives a 200x100 bitmap in renderBitmap.
     */
    val scale = scaleForView(viewRef)
    var bitmap: Bitmap? = null
    var isDirty: Boolean = false
    var copyInProgress: Boolean = false
    var viewKind: ViewKind? = null
    var waitMillis = 1000L

    /**
     * Runs after the properties above in declaration order, so width, height and scale are already
     * set when the capture methods use them.
     */
    init {
        viewRef.get()?.also {
            when {
                it is ViewGroup -> {
                    viewKind = ViewKind.VIEW_GROUP
                    captureViewGroup(it)
                }

                // Checked after ViewGroup, so groups are still captured by background even when
                // masked is set.
                masked -> {
                    viewKind = ViewKind.BASIC_VIEW
                    recordViewMasked(it)
                }
                it is TextureView -> {
                    viewKind = ViewKind.TEXTURE_VIEW
                    // Below API 24 no capture is made, which leaves bitmap and picture null, so
                    // renderBitmap returns null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        captureTextureView(it)
                    }
                }

                it is SurfaceView -> {
                    viewKind = ViewKind.SURFACE_VIEW

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        captureSurfaceView(it)
                    }
                }

                else -> {
                    viewKind = ViewKind.BASIC_VIEW
                    recordView(it)
                }
            }
            label = null
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun captureTextureView(view: TextureView) {
        val scaleWidth = (view.width * scale).toInt()
        val scaleHeight = (view.height * scale).toInt()
        if (scaleWidth > 0 && scaleHeight > 0) {
            // This Surface is created only for the copy and is released in onTextureCopyResult.
            val surface = Surface(view.surfaceTexture)
            val holderBitmap = BitmapPool.instance.obtain(scaleWidth, scaleHeight)
            copyInProgress = true
            // Each request gets its own thread, and the PixelCopy callback runs on it and quits it
            // after handling the result.
            val thread = HandlerThread("AmpTextureScreenshot").also { it.start() }
            bitmap = holderBitmap
            PixelCopy.request(surface, holderBitmap, { result ->
                onTextureCopyResult(surface, thread, result)
            }, Handler(thread.looper))
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun captureSurfaceView(view: SurfaceView) {
        val scaleWidth = (view.width * scale).toInt()
        val scaleHeight = (view.height * scale).toInt()
        if (scaleWidth > 0 && scaleHeight > 0) {
            val holderBitmap = BitmapPool.instance.obtain(scaleWidth, scaleHeight)
            val thread = HandlerThread("AmpSurfaceScreenshot").also { it.start() }
            bitmap = holderBitmap
            PixelCopy.request(view, holderBitmap, { result ->
                onSurfaceCopyResult(thread, result)
            }, Handler(thread.looper))
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun onTextureCopyResult(surface: Surface, thread: HandlerThread, result: Int) {
        surface.release()
        if (result == PixelCopy.SUCCESS) {
            logger.delegate?.debug("Successfully copied texture view to bitmap")
        } else {
            logger.error("Failed to copy texture view to bitmap: $result")
            // Dropping the bitmap sends renderBitmap to the picture, which is never recorded for
            // texture views, so it returns null.
            bitmap = null
        }
        thread.quitSafely()
    }

    @RequiresApi(Build.VERSION_CODES.N)
    fun onSurfaceCopyResult(
        thread: HandlerThread,
        result: Int
    ) {
        if (result == PixelCopy.SUCCESS) {
            logger.delegate?.debug("Successfully copied surface view to bitmap")
        } else {
            // The message is a function object, so its text is built only when invoked.
            logger.errorLazy(CopySurfaceFailedMessage(result))
            bitmap = null
        }
        thread.quitSafely()
    }

    fun captureViewGroup(view: ViewGroup) {
        // Only the background drawable is recorded. A group without one keeps picture null, and
        // renderBitmap then returns null.
        val background = view.background ?: return
        val mark = TimeSource.Monotonic.markNow()
        picture = Picture()
        val maxHeight = view.context.resources.displayMetrics.heightPixels
        val oldRect = Rect(background.bounds)
        // Tall groups are recorded smaller. On a display 2000 pixels high, a 1200-pixel group
        // exceeds 1000, so it records at 0.7 and becomes 840 high.
        val maxScale = if (view.height > maxHeight / 2) {
            0.7f
        } else {
            1.0f
        }
        val scaledWidth = (view.width * maxScale).toInt()
        val scaledHeight = (view.height * maxScale).toInt()
        val pictureCanvas = picture!!.beginRecording(scaledWidth, scaledHeight)
        // The drawable's bounds are changed to fit the recording, then restored so the live view
        // keeps its own background layout.
        background.setBounds(0, 0, scaledWidth, scaledHeight)
        background.draw(pictureCanvas)
        background.setBounds(oldRect)
        picture!!.endRecording()
        val elapsedMillis = mark.elapsedNow().inWholeMilliseconds
        // This resolves to max(elapsed*1000, 1000): 0 ms gives 1000 and 3 ms gives 3000.
        waitMillis = (elapsedMillis * 1000L).coerceIn(1000L, (elapsedMillis.coerceAtLeast(1000L)) * 1000L)
    }

    fun recordViewMasked(view: View) {
        picture = Picture().also {
            val canvas = it.beginRecording(width, height)
            // The view draws through the CanvasRecorder wrapper rather than straight onto the
            // recording canvas.
            val wrapper = CanvasRecorder(canvas)
            view.draw(wrapper)
            it.endRecording()
        }
    }

    fun recordView(view: View) {
        picture = Picture().also {
            val canvas = it.beginRecording(width, height)
            view.draw(canvas)
            it.endRecording()
        }
    }

    fun renderBitmap(): Bitmap? {
        val copyBitmap = bitmap
        // A PixelCopy bitmap, when present, is returned as is and the picture is not drawn.
        if (copyBitmap != null) return copyBitmap

        val actualWidth = (width * scale).toInt()
        val actualHeight = (height * scale).toInt()
        val bitmap = if (actualWidth > 0 && actualHeight > 0) {
            Bitmap.createBitmap(
                actualWidth,
                actualHeight,
                Bitmap.Config.ARGB_8888
            )
        } else {
            null
        }
        if (bitmap == null) {
            return null
        }
        val pictureCopy = picture ?: return null
        val canvas = Canvas(bitmap)
        // The RectF destination stretches the picture to fill the bitmap, so a group recorded at
        // 0.7 or 1.0 still ends up at scale 0.25.
        canvas.drawPicture(
            pictureCopy,
            RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        )
        return bitmap
    }

    companion object {
        /**
         * Groups, image, texture and surface views use 0.25, other views use 0.5, and a collected
         * view gets 0.
         */
        fun scaleForView(viewRef: WeakReference<View>) = viewRef.get()?.let {
            when (it) {
                is ViewGroup -> 0.25f
                is ImageView -> 0.25f
                is TextureView -> 0.25f
                is SurfaceView -> 0.25f
                else -> 0.5f
            }
        } ?: 0f
    }
}
