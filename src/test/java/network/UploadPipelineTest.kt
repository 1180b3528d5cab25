/*
 * Exercises the upload path against a loopback StandInServer: events are appended and flushed into
 * block files, uploaded by UploadPipeline, and each block is deleted once its upload is accepted.
 * Some tests drive one pipeline pass by hand over a FileReplayStorage in dir; others use a full
 * SessionReplay and poll until the server holds the uploads and the storage directory is empty.
 * Blocks left on disk show up under names such as "1-1".
 */
package network

import app.BackgroundRunner
import app.SafeLogger
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.LogCollector
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import model.SessionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import persistence.FileReplayStorage
import replay.SequenceStorage
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class UploadPipelineTest {
    private val server = StandInServer()
    private val context = RuntimeEnvironment.getApplication()
    private val logger = SafeLogger(null)
    /**
     * All work runs on the IO dispatcher; close cancels this scope so nothing outlives the test.
     */
    private val runner = BackgroundRunner(CoroutineScope(Dispatchers.IO), Dispatchers.IO, Dispatchers.IO, Dispatchers.IO)
    private val dir = File(context.filesDir, "blocks")
    private val storage = FileReplayStorage(dir, 1, SequenceStorage(null, context, logger), context, logger)

    @After
    fun close() {
        runner.scope.cancel()
        server.close()
    }

    /** One upload pass of a new session over [storage]. */
    private fun pass(apiKey: String = "key") = runBlocking {
        val session = ReplayUploadSession(storage, runner, logger, apiKey, server.uploadUrl, false, null)
        session.pipelineChannel.send("pass")
        session.pipelineChannel.close()
        UploadPipeline(session).run()
    }

    /**
     * Appends each event and flushes, which writes them out as one block file.
     */
    private fun block(vararg events: String) {
        events.forEach { storage.append(it) }
        storage.flush()
    }

    @Test
    fun storedAndFlushedEventsAreUploadedAndTheirBlockDeleted() {
        val replay = SessionReplay(context, "key", 7, enableRemoteConfig = false, uploadServerUrl = server.uploadUrl)
        replay.storeEventsForSession(listOf(SessionEvent(3, 1, mapOf("x" to 1), 1), SessionEvent(3, 2, mapOf("x" to 2), 2)), 7)
        replay.flush()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s until one upload has arrived and the directory is empty; the
        // asserts below fail if the deadline passes first.
        while (!(server.uploads.size == 1 && replay.storage.storageDir.list().isNullOrEmpty()) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val body = JsonParser.parseString(server.uploads.single()).asJsonObject
        assertEquals(7L, body["session_id"].asLong)
        assertEquals(2, body["events"].asJsonArray.size())
        assertEquals(listOf<String>(), replay.storage.storageDir.list()?.toList().orEmpty())
    }

    @Test
    fun refusedUploadKeepsTheBlock() {
        block("{}")
        // A blank api key makes the server answer 401, so the block is kept and nothing is
        // recorded.
        pass(apiKey = "")
        assertEquals(listOf("1-1"), dir.list()!!.toList())
        assertEquals(0, server.uploads.size)
    }

    @Test
    fun currentBlockIsUploadedOnlyWhenItIsTheOnlyOne() {
        block("{\"a\":1}")
        // Marks the next block, "1-2", as the current one; the first pass uploads only "1-1" and
        // keeps the current "1-2" while another block exists.
        storage.markCurrentFile()
        block("{\"b\":2}")
        pass()
        assertEquals(listOf("1-2"), dir.list()!!.toList())
        // Now "1-2" is the only block, so this pass uploads it, even though it is current.
        pass()
        assertEquals(2, server.uploads.size)
        assertTrue(server.uploads[1].contains("\"b\":2"))
        assertEquals(listOf<String>(), dir.list()!!.toList())
    }

    @Test
    fun emptyBlockIsRemovedWithoutUpload() {
        dir.mkdirs()
        // A zero-length block file, which the pass deletes without sending.
        File(dir, "1-5").createNewFile()
        pass()
        assertEquals(0, server.uploads.size)
        assertEquals(listOf<String>(), dir.list()!!.toList())
    }

    @Test
    fun dailyLimitKeepsTheThirdBlockOnDiskUntilANewDay() {
        val collector = LogCollector()
        // A daily limit of 2 uploads: the third block must wait.
        val replay = SessionReplay(context, "key", 7, enableRemoteConfig = false, logger = collector, uploadServerUrl = server.uploadUrl, dailyUploadLimit = 2)
        fun store() = replay.storeEventsForSession(listOf(SessionEvent(3, 1, mapOf("x" to 1), 1)), 7)
        fun flushUntil(done: () -> Boolean) {
            replay.flush()
            val deadline = System.currentTimeMillis() + 10_000
            while (!done()) {
                assertTrue(System.currentTimeMillis() < deadline)
                Thread.sleep(50)
            }
        }
        store()
        flushUntil { server.uploads.size == 1 }
        store()
        flushUntil { server.uploads.size == 2 }
        store()
        // The third flush is awaited through the throttle message in the log, since no upload will
        // arrive.
        flushUntil { collector.logs.contains(ThrottleLimitMessage.INSTANCE()) }
        assertEquals(2, server.uploads.size)
        assertEquals(1, replay.storage.storageDir.list()!!.size)
        (replay.uploadSession.throttle as ThrottleState).date = "2000-01-01"
        flushUntil { server.uploads.size == 3 }
        assertEquals(listOf<String>(), replay.storage.storageDir.list()!!.toList())
    }
}
