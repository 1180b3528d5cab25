/*
 * Formats one stats entry and an elapsed time as a lazy message.
 */
package app

class SnapshotSummaryMessage(
    val stats: SnapshotStats,
    val elapsedMs: Long,
) : () -> String {
    override fun invoke(): String = "===== ${stats.key} - ${stats.totalMs}ms - ${elapsedMs}ms - ${stats.maxMs}ms - ${stats.count} snapshots"
}
