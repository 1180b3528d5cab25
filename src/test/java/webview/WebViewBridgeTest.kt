/*
 * Checks WebViewBridge, the JavaScript interface through which a page's rrweb events reach the
 * replay. A WebView tagged "amp-unmask" is attached to a visible activity, and the test reads the
 * registered bridge and the injected script through Robolectric shadows. Page events are fed to
 * bridge.record and read back via uploadedEvents. The checks cover how the page tree is attached
 * under the host's iframe node, how page ids are renamed, and which page events are dropped.
 */
package webview

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import replay.data
import replay.startReplay
import replay.uploadedEvents
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class WebViewBridgeTest {
    private val server = StandInServer()
    private val replay = startReplay(server)
    private lateinit var webView: WebView

    @Before
    fun attach() {
        val activity = Robolectric.buildActivity(Activity::class.java).create()
        webView = WebView(activity.get()).apply { tag = "amp-unmask" }
        activity.get().setContentView(webView)
        activity.start().postCreate(null).resume().visible()
        // Runs the main-looper work posted during attach, so the script is injected and the bridge
        // registered before any test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun close() = server.close()

    /**
     * The interface object registered under this name, read back through the WebView's shadow.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AmplitudeNativeSessionReplay") as WebViewBridge

    /** The stored events that came from the page (the host's are stamped with the wall clock). */
    private fun List<JsonObject>.fromPage() = filter { it["timestamp"].asLong < 10_000 }

    private fun JsonObject.child(name: String, i: Int = 0) = getAsJsonArray(name)[i].asJsonObject

    private fun JsonObject.ids(vararg keys: String) = keys.map { get(it).asInt }

    @Test
    fun pageTreeIsAddedUnderTheWebViewNode() {
        assertTrue(webView.settings.javaScriptEnabled)
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script.startsWith("var rrwebRecord=") && script.trimEnd().endsWith("true;"))
        // The page's meta event comes first; the tree comes with the full snapshot.
        bridge.record("""{"type":4,"timestamp":1000,"data":{"href":"about:blank","width":1,"height":1}}""")
        bridge.record(FULL_SNAPSHOT)
        bridge.record("""{"type":3,"timestamp":1001,"data":{"source":0,"texts":[{"id":3,"value":"b"}],"attributes":[],""" +
            """"removes":[],"adds":[{"parentId":2,"nextId":null,"node":{"type":3,"id":4,"textContent":"c"}}]}}""")
        val events = uploadedEvents(replay, server)
        // The three records give two page events: the snapshot, turned into an add of the
        // document, and then the mutation.
        val (attach, mutation) = events.fromPage()
        val hostTree = events.first { it["type"].asInt == 2 }.data.getAsJsonObject("node")
        // Depth-first search for the first iframe node in the host's full snapshot, which stands
        // for the WebView.
        fun iframeId(n: JsonObject): Int? = if (n["tagName"]?.asString == "iframe") n["id"].asInt
            else n.getAsJsonArray("childNodes")?.firstNotNullOfOrNull { iframeId(it.asJsonObject) }
        assertEquals(iframeId(hostTree), attach.data.child("adds")["parentId"].asInt)
        val document = attach.data.child("adds").getAsJsonObject("node")
        val html = document.child("childNodes")
        val text = html.child("childNodes")
        // Only the document lacks rootId; every node below it gets the document's new id as
        // rootId.
        assertFalse(document.has("rootId"))
        val (docId, htmlId, textId) = listOf(document, html, text).map { it["id"].asInt }
        assertEquals(listOf(docId, docId), html.ids("rootId") + text.ids("rootId"))
        val added = mutation.data.child("adds")
        // The mutation is renamed with the same map: text id 3 becomes textId, parent 2 becomes
        // htmlId, and the new node's rootId becomes docId.
        assertEquals(listOf(textId, htmlId, docId), mutation.data.child("texts").ids("id") + added.ids("parentId") +
            added.getAsJsonObject("node").ids("rootId"))
        val ids = setOf(docId, htmlId, textId, added.getAsJsonObject("node")["id"].asInt)
        // Four distinct ids, all above the page's own ids 1 to 4, so the page ids were renamed
        // rather than reused.
        assertTrue(ids.size == 4 && ids.none { it <= 4 })
    }

    @Test
    fun eventsBeforeTheSnapshotMalformedAndLogsAreDroppedAndStyleIdsKeptApart() {
        // Dropped: it arrives before any full snapshot.
        bridge.record("""{"type":3,"timestamp":1000,"data":{"source":2,"type":2,"id":2,"x":1,"y":1}}""")
        // Dropped: truncated JSON.
        bridge.record("""{"type":3,"timestamp":""")
        bridge.record(FULL_SNAPSHOT)
        // Dropped: a console log event (source 11).
        bridge.record("""{"type":3,"timestamp":1002,"data":{"source":11,"level":"log","payload":["x"]}}""")
        bridge.record("""{"type":3,"timestamp":1003,"data":{"source":13,"id":2,"styleId":2,"index":[0]}}""")
        val events = uploadedEvents(replay, server).fromPage()
        // Only the snapshot (1001) and the style event (1003) remain.
        assertEquals(listOf(1001L, 1003L), events.map { it["timestamp"].asLong })
        val htmlId = events[0].data.child("adds").getAsJsonObject("node").child("childNodes")["id"].asInt
        val (id, styleId) = events[1].data.ids("id", "styleId")
        assertEquals(htmlId, id)
        // styleId 2 isn't given the new id of node 2, so the two id spaces stay apart.
        assertTrue(styleId != id)
    }

    private companion object {
        /**
         * A page document (id 1) holding html (id 2), which holds the text node (id 3).
         */
        const val FULL_SNAPSHOT = """{"type":2,"timestamp":1001,"data":{"node":{"type":0,"id":1,"childNodes":[""" +
            """{"type":2,"id":2,"tagName":"html","attributes":{},"childNodes":[{"type":3,"id":3,"textContent":"a"}]}]},""" +
            """"initialOffset":{"top":0,"left":0}}}"""
    }
}
