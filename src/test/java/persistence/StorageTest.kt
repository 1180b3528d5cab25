/*
 * Checks two storage rules: the storage limit enforcer deletes the oldest session's blocks first,
 * and the sequence id and current-file key persist beyond the object that set them.
 */
package persistence

import app.SafeLogger
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.internal.InternalOptions
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import replay.SequenceStorage
import replay.StorageLimitEnforcer

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun overLimitStorageLosesTheOldestSession() {
        // A 5-byte limit against three 3-byte files (9 bytes in total).
        val options = object : InternalOptions() { override val maxStorageBytes = 5L }
        val replay = SessionReplay(context, "key", 30, enableRemoteConfig = false, internalOptions = options, uploadServerUrl = "http://127.0.0.1:9/upload")
        val dir = replay.storage.storageDir.apply { mkdirs() }
        File(dir, "22-4").apply { writeText("new") }
        // Removing "10-2" leaves 6 bytes, still over 5; removing "10-3" too leaves 3, so only the
        // newer session's "22-4" remains.
        File(dir, "10-2").apply { writeText("old") }.setLastModified(1_000)
        File(dir, "10-3").apply { writeText("old") }.setLastModified(2_000)
        // The enforcer is invoked as a function inside runBlocking.
        runBlocking { StorageLimitEnforcer(replay)() }
        assertEquals(listOf("22-4"), dir.list()!!.toList())
    }

    @Test
    fun sequenceIdSurvivesANewSequenceStorage() {
        val logger = SafeLogger(null)
        val storage = FileReplayStorage(File(context.filesDir, "blocks"), 1, SequenceStorage(null, context, logger), context, logger)
        storage.append("{}")
        storage.markCurrentFile()
        // A new SequenceStorage reads 2, so the id moved on by markCurrentFile was saved, not only
        // held in memory.
        assertEquals(2, SequenceStorage(null, context, logger).currentSequenceId)
        assertEquals("1-2", storage.getString(FileReplayStorage.CURRENT_FILE_KEY))
    }
}
