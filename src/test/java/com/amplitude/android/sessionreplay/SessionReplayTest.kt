package com.amplitude.android.sessionreplay

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.android.sessionreplay.internal.InternalOptions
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
import standin.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SessionReplayTest {
    private val server = StandInServer()

    @After
    fun close() = server.close()

    /** Resumes an activity under a SessionReplay, taps, changes a view, flushes; returns the uploaded events. */
    private fun record(sampleRate: Double): List<JsonObject> {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        val text = TextView(activity).apply { text = "Hello" }
        activity.setContentView(LinearLayout(activity).apply { addView(text) })
        val replay = SessionReplay(
            activity, "test-key", 42L, sampleRate = sampleRate, enableRemoteConfig = false,
            internalOptions = InternalOptions(pack = false), uploadServerUrl = server.uploadUrl,
        )
        controller.start().resume().visible()
        settle(replay)
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down, it, 10f, 20f, 0))
        }
        text.text = "Changed text"
        settle(replay)
        replay.flush()
        val deadline = System.currentTimeMillis() + 10_000
        while (sampleRate > 0 && server.uploads.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        if (sampleRate == 0.0) Thread.sleep(1000)
        return server.uploads.flatMap { body ->
            JsonParser.parseString(body).asJsonObject.getAsJsonArray("events").map { it.asJsonObject }
        }
    }

    private fun settle(replay: SessionReplay) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        replay.backgroundProcessor.submit {}.get()
    }

    @Test
    fun recordsScreenTapAndChangeThenUploads() {
        val events = record(sampleRate = 1.0)
        fun has(type: Int, source: Int? = null) = events.any {
            it["type"].asInt == type && (source == null || it["data"].asJsonObject["source"].asInt == source)
        }
        assertTrue("meta", has(4))
        assertTrue("full snapshot", has(2))
        assertTrue("touch interaction", has(3, 2))
        assertTrue("mutation", has(3, 0))
    }

    @Test
    fun storesNothingWhenSessionIsNotSampled() {
        assertEquals(emptyList<JsonObject>(), record(sampleRate = 0.0))
    }
}
