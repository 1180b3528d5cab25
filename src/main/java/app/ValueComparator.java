/*
 * Comparator for sorting SnapshotStats records.
 */
package app;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class ValueComparator implements Comparator<SnapshotStats> {
   // sorts by totalMs, largest first
   @Override
   public final int compare(SnapshotStats first, SnapshotStats second) {
      // The arguments are swapped for descending order: with totals 5 and 9, compare(5, 9) is
      // positive, so 9 comes first.
      return ComparisonsKt.compareValues(second.totalMs, first.totalMs);
   }
}
