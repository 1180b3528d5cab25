/*
 * Undoes a pre-draw registration when a view leaves its window. On detach it unregisters itself
 * from the view, removes the view's id entry from the tracker's listener map, and removes the
 * pre-draw listener from the root view's tree observer. Attach events are ignored.
 */
package cache;

import android.view.View;
import android.view.ViewTreeObserver;

public final class PreDrawCleanupListener implements View.OnAttachStateChangeListener {

  public final View view;
  public final ViewCache tracker;
  public final int viewId;
  public final View rootView;
  public final ViewTreeObserver.OnPreDrawListener preDrawListener;

  public PreDrawCleanupListener(View view, ViewCache tracker, int viewId, View rootView, ViewTreeObserver.OnPreDrawListener preDrawListener) {
     this.view = view;
     this.tracker = tracker;
     this.viewId = viewId;
     this.rootView = rootView;
     this.preDrawListener = preDrawListener;
  }

  public final void onViewAttachedToWindow(View v) {
  }

  public final void onViewDetachedFromWindow(View v) {
     // Removing itself first means later detaches of the same view no longer reach this cleanup.
     this.view.removeOnAttachStateChangeListener(this);
     this.tracker.listeners.remove(Integer.valueOf(this.viewId));
     this.rootView.getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
  }
}
