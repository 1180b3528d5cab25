/*
 * Wraps a map chosen at construction: insertion-ordered by default, or weak-keyed so that
 * unreachable keys can be dropped.
 */
package cache;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

public final class CacheStore {

  public final AbstractMap map;

  public CacheStore(boolean weakKeys) {
     this.map = weakKeys ? new WeakHashMap() : new LinkedHashMap();
  }

  public CacheStore() {
     this(false);
  }
}
