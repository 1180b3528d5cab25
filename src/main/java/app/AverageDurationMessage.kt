/*
 * Builds a log line with the mean duration from the profiler's running totals.
 */
package app

object AverageDurationMessage : () -> String {
    override fun invoke(): String = "===== Average snapshot duration: ${SnapshotProfiler.totalDuration / SnapshotProfiler.snapshotCount}ms ====="
}
