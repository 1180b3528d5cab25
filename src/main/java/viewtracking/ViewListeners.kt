package viewtracking

import android.view.ViewTreeObserver
import android.view.Window
import curtains.TouchEventInterceptor

/**
 * The listeners registered for one tracked view, kept so that untrackView can remove each.
 */
internal class ViewListeners(
    val preDrawListener: ViewTreeObserver.OnPreDrawListener,
    val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener,
    val window: Window,
    val touchEventInterceptor: TouchEventInterceptor,
)
