/*
 * Checks how touches on a real activity window become stored replay events, uploaded to a loopback
 * StandInServer. The helpers startReplay and uploadedEvents are shared with the WebView tests.
 * uploadedEvents queues a marker event behind all earlier work, flushes, and polls the uploads
 * until the marker arrives, so everything stored before it has been uploaded.
 */
package replay

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import model.SessionEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import java.util.concurrent.CountDownLatch

/**
 * pack=false keeps uploaded events as plain JSON, and remote config is off, so sampleRate alone
 * decides recording.
 */
internal fun startReplay(server: StandInServer, sampleRate: Double = 1.0) = SessionReplay(
    RuntimeEnvironment.getApplication(), "key", 1_700_000_000_000L, sampleRate = sampleRate,
    enableRemoteConfig = false, internalOptions = InternalOptions(pack = false),
    uploadServerUrl = server.uploadUrl, configServerUrl = server.configUrl,
)

/** Stores a marker behind the work queued so far, flushes, and returns the events uploaded before it. */
internal fun uploadedEvents(replay: SessionReplay, server: StandInServer): List<JsonObject> {
    // A type-5 marker queued on the background processor, so it is stored after every event
    // already queued.
    replay.backgroundProcessor.submit { StoreEventsRef(replay)(listOf(SessionEvent(5, 0L, "end", 0L))) }
    replay.flush()
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        val events = server.uploads.flatMap { body ->
            JsonParser.parseString(body).asJsonObject.getAsJsonArray("events").map { it.asJsonObject }
        }
        // Seeing the marker means the earlier events have arrived; they are returned without it.
        if (events.any { it["type"].asInt == 5 }) return events.filter { it["type"].asInt != 5 }
        assertTrue("no upload", System.currentTimeMillis() < deadline)
        Thread.sleep(50)
    }
}

internal val JsonObject.data: JsonObject get() = getAsJsonObject("data")

@RunWith(RobolectricTestRunner::class)
class TouchEventListenerTest {
    private val server = StandInServer()

    @After
    fun close() = server.close()

    /**
     * Dispatches a gesture of events 1000 to 700 ms old, each recycled after its dispatch as Android
     * does, while the background processor is busy; returns the stored touch events.
     */
    private fun touchEvents(sampleRate: Double): Pair<List<JsonObject>, Long> {
        val replay = startReplay(server, sampleRate)
        val decorView = Robolectric.buildActivity(Activity::class.java).setup().get().window.decorView
        val busy = CountDownLatch(1)
        // Blocks the processor until countDown, so the touch work queued meanwhile can only run
        // after each MotionEvent has been recycled.
        replay.backgroundProcessor.submit { busy.await() }
        // Events at down, +100, +200 and +300 ms (1000 to 700 ms old), at positions (0,0),
        // (10,20), (20,40) and (30,60).
        val down = SystemClock.uptimeMillis() - 1000
        val actions = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)
        actions.forEachIndexed { i, action ->
            MotionEvent.obtain(down, down + 100L * i, action, 10f * i, 20f * i, 0).apply { decorView.dispatchTouchEvent(this) }.recycle()
        }
        busy.countDown()
        val dispatched = System.currentTimeMillis()
        // Keeps incremental events (type 3) of sources 2 and 6, the rrweb mouse-interaction and
        // touch-move sources.
        val events = uploadedEvents(replay, server).filter { it["type"].asInt == 3 && it.data["source"].asInt in setOf(2, 6) }
        return events to dispatched
    }

    @Test
    fun gestureIsStoredAsTouchMoveBetweenInteractions() {
        val (events, dispatched) = touchEvents(1.0)
        // Down becomes a touch start (type 7) at x 0, the two moves one touch-move batch, and up a
        // touch end (type 9) at x 30.
        assertEquals(listOf("2 7 0.0", "6", "2 9 30.0"), events.map { e ->
            listOfNotNull(e.data["source"], e.data["type"], e.data["x"]).joinToString(" ")
        })
        val positions = events[1].data.getAsJsonArray("positions").map { it.asJsonObject }
        // Each move keeps its position and its offset from the down, 100 and 200 ms.
        assertEquals(listOf(listOf(10, 20, 100), listOf(20, 40, 200)), positions.map { p ->
            listOf("x", "y", "timeOffset").map { p[it].asInt }
        })
        val seqIds = events.map { it["seqId"].asLong }
        // Sequence ids rise strictly, in the order the events were stored.
        assertEquals(seqIds.sorted().distinct(), seqIds)
        // Stamped in the past, when they happened.
        assertTrue(events.all { it["timestamp"].asLong <= dispatched - 600 })
    }

    @Test
    fun nothingIsStoredWhenNotRecording() {
        assertEquals(emptyList<JsonObject>(), touchEvents(0.0).first)
    }
}
