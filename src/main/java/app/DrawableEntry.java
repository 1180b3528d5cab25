/*
 * Pairs a fixed drawable with a reassignable screenshot target and timestamp; all three fields are
 * transient.
 */
package app;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public final class DrawableEntry {

    public transient ScreenshotCapture target;
    public transient long timestamp;
    public final transient Drawable drawable;

    public DrawableEntry(Drawable drawable, ScreenshotCapture target, long timestamp) {
        this.drawable = drawable;
        this.target = target;
        this.timestamp = timestamp;
    }

    /**
     * Ignores both arguments and gives a null drawable, a null target and a zero timestamp.
     */
    public DrawableEntry(WeakReference ref, int flags) {
        this(null, null, 0L);
    }
}
