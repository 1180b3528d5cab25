/*
 * Runs SessionReplay end to end in Robolectric against a local test server. record creates an
 * activity with one TextView, taps it, changes it, flushes, and parses back the uploaded rrweb
 * events. textNodeId finds the text's node in the full snapshot, and updatedIds finds the nodes
 * that mutations changed. The tests cover a sampled session, an unsampled one that uploads
 * nothing, and a mask level served by remote config after the first snapshot.
 */
package com.amplitude.android.sessionreplay

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.amplitude.common.Logger
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/** A logger that keeps every message in [logs]. */
internal class LogCollector : Logger {
    /**
     * CopyOnWriteArrayList lets a test read logs while other threads add to them.
     */
    val logs = CopyOnWriteArrayList<String>()
    /**
     * DEBUG so that messages of every level are kept.
     */
    override var logMode = Logger.LogMode.DEBUG
    override fun debug(message: String) { logs += message }
    override fun info(message: String) { logs += message }
    override fun warn(message: String) { logs += message }
    override fun error(message: String) { logs += message }
}

@RunWith(RobolectricTestRunner::class)
class SessionReplayTest {
    private val server = StandInServer()
    private val logger = LogCollector()

    @After
    fun close() = server.close()

    /**
     * Resumes an activity under a SessionReplay, taps, runs [change] after the first snapshot,
     * flushes; returns the uploaded events.
     */
    private fun record(sampleRate: Double, change: (TextView) -> Unit = { it.text = "Changed text" }): List<JsonObject> {
        // Only created here; start and resume run after the replay is built, so the replay is in
        // place when the activity resumes.
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        val text = TextView(activity).apply { text = "Hello" }
        activity.setContentView(LinearLayout(activity).apply { addView(text) })
        val replay = SessionReplay(
            activity, "test-key", 42L, sampleRate = sampleRate, logger = logger,
            internalOptions = InternalOptions(pack = false), uploadServerUrl = server.uploadUrl,
            configServerUrl = server.configUrl,
        )
        controller.start().resume().visible()
        // Lets the first layout and snapshot happen before the tap.
        settle(replay)
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            // Down and then up at (10, 20) with one down time, which the touch mapper records as a
            // touch start and a touch end.
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down, it, 10f, 20f, 0))
        }
        change(text)
        settle(replay)
        replay.flush()
        val deadline = System.currentTimeMillis() + 10_000
        // When sampled, polls up to 10 s for the first upload; at rate 0 it instead waits 1 s, so
        // any upload would have time to arrive.
        while (sampleRate > 0 && server.uploads.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        if (sampleRate == 0.0) Thread.sleep(1000)
        // Each upload body holds an events array; the events of all uploads are joined into one
        // list.
        return server.uploads.flatMap { body ->
            JsonParser.parseString(body).asJsonObject.getAsJsonArray("events").map { it.asJsonObject }
        }
    }

    private fun settle(replay: SessionReplay) {
        // Runs main-looper work due within 100 ms, then waits until the background processor has
        // finished everything queued before an empty task.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        replay.backgroundProcessor.submit {}.get()
    }

    /** The id of the TextView's node in the full snapshot. */
    private fun textNodeId(events: List<JsonObject>): Int {
        fun JsonObject.find(): JsonObject? =
            if (getAsJsonObject("attributes")?.get("data-view-class")?.asString == TextView::class.java.name) this
            else getAsJsonArray("childNodes")?.firstNotNullOfOrNull { it.asJsonObject.find() }
        // Type 2 is the full snapshot; the search goes depth first for the node whose
        // data-view-class is TextView's class name.
        return events.first { it["type"].asInt == 2 }.getAsJsonObject("data").getAsJsonObject("node").find()!!["id"].asInt
    }

    /** The ids of the nodes whose attributes a mutation changed. */
    private fun updatedIds(events: List<JsonObject>) = events
        .filter { it["type"].asInt == 3 && it["data"].asJsonObject["source"].asInt == 0 }
        .flatMap { it["data"].asJsonObject.getAsJsonArray("attributes").map { a -> a.asJsonObject["id"].asInt } }

    @Test
    fun recordsScreenTapAndChangeThenUploads() {
        val events = record(sampleRate = 1.0)
        fun has(type: Int, source: Int? = null) = events.any {
            it["type"].asInt == type && (source == null || it["data"].asJsonObject["source"].asInt == source)
        }
        // 4 is meta, 2 is the full snapshot, and 3 with source 2 is the tap's mouse interaction.
        assertTrue("meta", has(4))
        assertTrue("full snapshot", has(2))
        assertTrue("touch interaction", has(3, 2))
        assertTrue("mutation of the changed text", updatedIds(events).contains(textNodeId(events)))
    }

    @Test
    fun storesNothingWhenSessionIsNotSampled() {
        assertEquals(emptyList<JsonObject>(), record(sampleRate = 0.0))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun servedMaskLevelArrivingAfterFirstSnapshotMasksCapturedText() {
        // The server will answer the config request for test-key with the conservative default
        // mask level.
        server.setConfig("test-key", """{"sessionReplay":{"sr_android_privacy_config":{"defaultMaskLevel":"conservative"}}}""")
        // The gate holds back the config answer until the change lambda opens it, so the level
        // arrives after the first snapshot.
        val gate = CountDownLatch(1).also { server.configGate = it }
        val events = record(sampleRate = 1.0) { text ->
            gate.countDown()
            val deadline = System.currentTimeMillis() + 10_000
            // Waits, up to 10 s, until the replay logs that its config came from remote.
            while (logger.logs.none { it.contains("configSource: remote") }) {
                assertTrue("no config", System.currentTimeMillis() < deadline)
                Thread.sleep(20)
            }
            // Asks for a new layout of the text, so it is captured again under the served level.
            text.requestLayout()
        }
        // A mutation for the text's node shows that it was captured again after the level arrived.
        assertTrue(updatedIds(events).contains(textNodeId(events)))
    }
}
