// The README's example: an app's part, run under Robolectric (the host here) against the stand-in
// server. Outside the default test run; it asserts nothing and prints what the stand-in received:
//   mvn -B test -Dtest=ReplayExample -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.internal.InternalOptions
import com.amplitude.common.Logger
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.time.Duration

/**
 * Robolectric runs the Android classes on the JVM. Native graphics mode makes Canvas and Bitmap
 * draw real pixels instead of doing nothing, so what the views draw here is real.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReplayExample {
    /**
     * Given to SessionReplay as its logger so the library's messages reach the test output. Each
     * method prints its level tag and the message, and none of them checks logMode.
     */
    private val printer = object : Logger {
        override var logMode = Logger.LogMode.INFO
        override fun debug(message: String) = println("[debug] $message")
        override fun info(message: String) = println("[info] $message")
        override fun warn(message: String) = println("[warn] $message")
        override fun error(message: String) = println("[error] $message")
    }

    /**
     * The steps must run in this order: server config first, then the screen, then SessionReplay,
     * then the activity's resume. Each later step relies on the earlier ones.
     */
    @Test
    fun run(): Unit = StandInServer().use { server ->
        server.setConfig(
            "example-api-key",
            """{"sessionReplay": {"sr_android_privacy_config": {"defaultMaskLevel": "medium"},
               "sr_android_sampling_config": {"capture_enabled": true, "sample_rate": 1}}}""",
        )
        // Only created here, not resumed. The resume has to come after SessionReplay registers its
        // lifecycle callbacks.
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = "Welcome back" })
            addView(EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                setText("hunter2")
            })
            addView(ImageView(activity).apply { setImageDrawable(ColorDrawable(Color.BLUE)) }, 120, 120)
            addView(View(activity).apply { tag = "amp-block" }, 200, 80)
        })
        // SessionReplay's init registers activity lifecycle callbacks on the application and
        // starts the config fetch from configUrl. Only onActivityResumed attaches the window
        // listeners, so if this were built after resume() the screen would never be recorded. A
        // sampleRate of 1.0 matches the sample_rate of 1 in the server's config.
        val replay = SessionReplay(
            activity, "example-api-key", System.currentTimeMillis(), sampleRate = 1.0, logger = printer,
            internalOptions = InternalOptions(pack = false), uploadServerUrl = server.uploadUrl,
            configServerUrl = server.configUrl,
        )
        // resume() fires onActivityResumed, which adds the pre-draw, global-layout and touch
        // listeners to the decor view. visible() attaches the decor view to a window so that
        // layout and drawing happen.
        controller.start().resume().visible()
        // Robolectric's main looper runs only when told to. Idling 500 ms of looper time runs the
        // layout, the snapshot request the listeners post, and takeSnapshot, which builds the tree
        // on this thread and hands the rest to the background processor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        // Down and up share one time, used as both downTime and eventTime. Both land at x 60, y 40
        // in the decor view's coordinates.
        val now = SystemClock.uptimeMillis()
        // Dispatched through the decor view, the path on which the window's touch interceptors,
        // the replay's TouchEventListener among them, receive events.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 60f, 40f, 0))
        }
        // This is real time, not looper time. Snapshot processing and storing run on other
        // threads, which idling the main looper does not advance.
        Thread.sleep(500)
        // flush queues behind the work already submitted to the background processor, then writes
        // storage and asks for an upload pass. It returns before either of these finishes.
        replay.flush()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 100 ms for at most 10 s of wall time. If no upload has arrived by then, the
        // run still goes on and prints zero uploads and zero events.
        while (server.uploads.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)

        // Each upload body is read as a JSON object, and the "events" arrays of all bodies are
        // flattened into one list.
        val events = server.uploads.flatMap { JsonParser.parseString(it).asJsonObject.getAsJsonArray("events") }
            .map { it.asJsonObject }
        println("The stand-in received ${server.uploads.size} upload(s), ${events.size} events:")
        // These are the rrweb event type numbers. Any other type prints as its raw number, for
        // example "type 5".
        val names = mapOf(2 to "full snapshot", 3 to "incremental snapshot", 4 to "meta")
        // Counts events per name. The first snapshot of a screen adds one meta event and one full
        // snapshot event, so each of those counts at least 1.
        events.groupingBy { names[it["type"].asInt] ?: "type ${it["type"]}" }.eachCount()
            .forEach { (name, count) -> println("  $name: $count") }
        // Only the first full snapshot is searched. Its "data" holds the document tree, and the
        // EditText node's attributes show what was recorded for the password text.
        events.firstOrNull { it["type"].asInt == 2 }?.let { findView(it["data"], "android.widget.EditText") }
            ?.let { println("The password field's entry: ${it["attributes"]}") }
    }

    /**
     * Depth-first search for the first JSON object whose attributes give viewClass as
     * data-view-class. Arrays are searched in order, and primitives and nulls yield null.
     */
    private fun findView(element: JsonElement, viewClass: String): JsonObject? = when {
        // A node is tested before its members, so the outermost match wins. Otherwise every member
        // value is searched in entry order, "attributes" included.
        element.isJsonObject -> element.asJsonObject.let { node ->
            if (node["attributes"]?.asJsonObject?.get("data-view-class")?.asString == viewClass) node
            else node.entrySet().firstNotNullOfOrNull { findView(it.value, viewClass) }
        }
        element.isJsonArray -> element.asJsonArray.firstNotNullOfOrNull { findView(it, viewClass) }
        else -> null
    }
}
