package app.render;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class LazyConstants {

  /**
   * Computed on first access through DigestFactory, then reused.
   */
  public static final Lazy lazyValue = LazyKt.lazy(DigestFactory.INSTANCE);
}
