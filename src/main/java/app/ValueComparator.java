package app;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ValueComparator implements Comparator {
   // sorts by totalMs, largest first
   @Override
   public final int compare(Object first, Object second) {
      // Arguments are swapped so larger totalMs values sort first.
      return ComparisonsKt.compareValues(((SnapshotStats)second).totalMs, ((SnapshotStats)first).totalMs);
   }
}
