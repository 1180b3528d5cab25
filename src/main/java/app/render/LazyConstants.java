/*
 * Exposes a shared lazy digest, obtained once from DigestFactory when the class loads.
 */
package app.render;

import kotlin.Lazy;

public abstract class LazyConstants {

  public static final Lazy digest = DigestFactory.INSTANCE.getDigest();
}
