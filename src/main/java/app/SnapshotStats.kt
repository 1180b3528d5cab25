/*
 * Mutable per-key totals, where count starts at 1 with the first sample.
 */
package app

class SnapshotStats(val key: String, @JvmField var totalMs: Long, var maxMs: Long) {
    var count = 1
}
