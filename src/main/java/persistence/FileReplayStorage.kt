package persistence

import android.content.Context
import app.SafeLogger
import java.io.File
import replay.SequenceStorage
import storage.BaseStorage
import storage.ReplayStorage

/**
 * Events of [sessionId] are kept one per line in block files named `<sessionId>-<n>` under
 * [storageDir], n being the sequence id of [sequence]. The block being written is recorded under [CURRENT_FILE_KEY];
 * appended events wait in memory until [flush] writes them to it. Other keys and values go to the
 * key-value storage, which the remote config cache shares.
 */
class FileReplayStorage(
    val storageDir: File,
    private val sessionId: Long,
    private val sequence: SequenceStorage,
    context: Context,
    logger: SafeLogger,
) : BaseStorage(context, logger), ReplayStorage {
    /**
     * Events appended since the last flush; they are lost if the process ends first.
     */
    private val pending = StringBuilder()

    /**
     * Null when unset, unlike the overload that takes a default.
     */
    fun getString(key: String): String? = read(key)

    override fun getString(key: String, default: String): String = read(key) ?: default

    override fun putString(key: String, value: String) = write(key, value)

    /**
     * Adds one serialized event (a single line); a block left by another session is not added to.
     */
    @Synchronized
    fun append(event: String) {
        // Compares the part before the last '-', so "123-7" belongs to session 123.
        val current = getString(CURRENT_FILE_KEY)
        if (current == null || current.substringBeforeLast('-') != sessionId.toString()) {
            // Pending events are written to the old block before switching to the new one.
            flush()
            nextBlock()
        }
        // The newline keeps one event per line, which readBlocks relies on when splitting.
        pending.append(event).append('\n')
    }

    /** Writes the events waiting in memory to the current block. */
    @Synchronized
    fun flush() {
        val current = getString(CURRENT_FILE_KEY)
        // Nothing is written, and no directory is made, when nothing is waiting or no block is
        // set.
        if (pending.isEmpty() || current == null) return
        storageDir.mkdirs()
        File(storageDir, current).appendText(pending.toString())
        pending.setLength(0)
    }

    /** Closes the current block for upload: later events go to the session's next block. */
    @Synchronized
    fun markCurrentFile() {
        // Pending events are not flushed first, so they go into the new block.
        nextBlock()
    }

    private fun nextBlock() {
        // The counter is saved before the block name, so a restart does not reuse n.
        sequence.currentSequenceId++
        sequence.write(sequence.storageKey, sequence.currentSequenceId.toString())
        putString(CURRENT_FILE_KEY, "$sessionId-${sequence.currentSequenceId}")
    }

    /** The events of a block, or null when it is missing or holds none. */
    @Synchronized
    fun readBlocks(file: String): ArrayList<String>? {
        val block = File(storageDir, file)
        if (!block.exists()) {
            logger.errorLazy(MissingFileEvent(file))
            return null
        }
        // Blank lines are dropped; a block with nothing else gives null, not an empty list.
        return ArrayList(block.readLines().filter { it.isNotEmpty() }).takeIf { it.isNotEmpty() }
    }

    /**
     * 0 when the block does not exist.
     */
    fun fileSize(block: String): Long = File(storageDir, block).length()

    /**
     * false when the block was already gone.
     */
    @Synchronized
    fun delete(block: String): Boolean = File(storageDir, block).delete()

    companion object {
        const val CURRENT_FILE_KEY = "persistent-storage-current-file-uri"
    }
}
