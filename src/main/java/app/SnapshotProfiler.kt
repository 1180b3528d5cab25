/*
 * Walks a layout tree and keeps per-class totals, maxima and counts, but only while DEBUG is
 * enabled.
 */
package app

import com.amplitude.common.Logger
import model.LayoutNode

/**
 * Collects snapshot durations per view class while debug logging is enabled.
 */
object SnapshotProfiler {
    var logger: SafeLogger? = null

    val statsByKey = mutableMapOf<String, SnapshotStats>()
    var snapshotCount = 0
    var sampleCount = 0
    var totalDuration = 0f

    fun register(node: LayoutNode) {
        // A null logger counts as disabled.
        if (logger?.isEnabled(Logger.LogMode.DEBUG) != true) return
        val key = node.viewClassName
        val ts = node.capture?.timestamp ?: 0L

        statsByKey[key]?.let {
            it.totalMs += ts
            if (ts > it.maxMs) it.maxMs = ts
            it.count++
        } ?: run { statsByKey[key] = SnapshotStats(key,ts, ts) }

        node.children?.forEach { register(it) }
    }
}
