/*
 * Measures the storage directory by summing the lengths of every file under it, then, only if over
 * replay.storageLimitBytes, groups block files into sessions by name. It deletes whole sessions
 * through replay.storage, subtracting each block's size from the running total until the total
 * fits.
 */
package replay

import com.amplitude.android.sessionreplay.SessionReplay
import java.io.File
import java.util.LinkedList

/** Removes stored sessions, oldest first by their blocks' times, while the storage folder is over the limit, keeping at least one. */
class StorageLimitEnforcer(private val replay: SessionReplay) {
    suspend operator fun invoke() {
        val dir = replay.storage.storageDir
        var folderSize = when {
            !dir.exists() -> 0L
            !dir.isDirectory -> dir.length()
            else -> {
                // Breadth-first walk: nodes come off the front of the list, subdirectories join
                // the back, and plain files add their length.
                val stack = LinkedList<File>().also { it.add(dir) }
                var size = 0L
                while (stack.isNotEmpty()) {
                    val node = stack.removeAt(0)
                    val children = if (node.exists()) node.listFiles() else null
                    if (!children.isNullOrEmpty()) {
                        children.forEach { child ->
                            if (child.isDirectory) stack.add(child) else size += child.length()
                        }
                    }
                }
                size
            }
        }
        if (folderSize > replay.storageLimitBytes) {
            val storedSessionIds = ArrayDeque<String>()
            val sessionIdsToBlockMap = LinkedHashMap<String, ArrayList<String>>()

            replay.storage.storageDir.listFiles()?.sortedBy { it.lastModified() }?.map { it.name }.orEmpty().forEach { blockId ->
                val sessionId = blockId.substring(0, blockId.lastIndexOf('-'))
                // Files are sorted by modification time, so sessions enter the queue in the order
                // of their oldest block.
                sessionIdsToBlockMap.getOrPut(sessionId) {
                    storedSessionIds.add(sessionId)
                    ArrayList()
                }.add(blockId)
            }

            // The last queued session is always kept, even if it alone exceeds the limit.
            while (storedSessionIds.size > 1 && folderSize > replay.storageLimitBytes) {
                val sessionId = storedSessionIds.removeFirst()
                replay.sessionReplayLogger.warn("Storage limit reached, removing storage of $sessionId")
                sessionIdsToBlockMap[sessionId]?.forEach { blockId ->
                    try {
                        val fileSize = replay.storage.fileSize(blockId)
                        // Only positive sizes lower the total; a failing block is logged and the
                        // session's remaining blocks are still tried.
                        if (fileSize > 0) {
                            folderSize -= fileSize
                        }
                        replay.storage.delete(blockId)
                    } catch (e: Throwable) {
                        replay.sessionReplayLogger.errorLazy(ClearBlockError(e))
                    }
                }
            }
        }
    }
}
