/*
 * Turns rrweb event JSON posted by JavaScript in a WebView into session events for the native
 * replay. Each string goes from record to toSessionEvent, which rewrites page-local node and style
 * ids into values from IdGenerator.counter. The maps in WebViewData keep the same page id mapped
 * to the same value until the next full snapshot clears them. A full snapshot must come first: it
 * resets the maps, places the page tree under the WebView's node and sets the state to PROCESSING.
 * Only then are incremental events forwarded through RrwebEventForwarder.
 */
package webview

import android.webkit.JavascriptInterface
import app.IdGenerator
import com.amplitude.android.internal.webview.WebViewCallbackListener.BrowserEvent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import model.IncrementalSource
import model.NodeType
import model.RREventType
import model.SessionEvent

private typealias RrwebEvent = BrowserEvent

internal class WebViewBridge(
  private val webViewData: WebViewData,
  private val storeEvent: RrwebEventForwarder
) {

  private val gson: Gson = GsonBuilder().serializeNulls().create()

  /**
   * Called from page JavaScript with one serialized event. Malformed JSON, or an event missing the
   * fields a branch reads, throws a RuntimeException, which drops only that event.
   */
  @JavascriptInterface
  fun record(event: String) {
    val sessionEvent = try {
      toSessionEvent(event)
    } catch (e: RuntimeException) {
      null
    }
    sessionEvent?.let { storeEvent(it) }
  }

  /**
   * Returns null for LOG events and for anything that is neither a full snapshot nor an
   * incremental event received while PROCESSING.
   */
  private fun toSessionEvent(event: String): SessionEvent? {
    val rrwebEvent = gson.fromJson(event, RrwebEvent::class.java)

    // Only a full snapshot starts processing; incremental events that arrive before one are
    // dropped, since their ids have no mapping to build on.
    val sessionEvent = when {
      rrwebEvent.type == RREventType.FULL_SNAPSHOT.value -> {
        // Clear all previous contents
        webViewData.nodeIds.map.clear()
        // Style ids are reset along with node ids. With both maps empty, every id in the new tree
        // gets a fresh counter value.
        webViewData.styleIds.map.clear()

        webViewData.rootNodeId = -1

        // The tree is remapped in place, so the root id saved below is the rewritten one. For
        // example, with the counter at 100, the root is visited first and gets 101.
        val node = rrwebEvent.data.getAsJsonObject("node")

        // remap node ids in whole tree
        remapNodeIds(node)

        // save root id for further use when nodes are
        // not in the previous full snapshot (e.g. after page change)
        webViewData.rootNodeId = node.get("id").asInt

        // propagate that root id through the rest of nodes
        // that will come with snapshot events
        propagateRootId(node, webViewData.rootNodeId)

        // The whole page tree becomes a single mutation add whose parent is the WebView's own node
        // id.
        val add = JsonObject().apply {
          addProperty("parentId", webViewData.webViewNodeId)
          add("node", node)
        }

        val mutation = JsonObject().apply {
          addProperty("source", IncrementalSource.MUTATION.value)
          add("adds", JsonArray().apply { add(add) })
          add("removes", JsonArray())
          add("texts", JsonArray())
          add("attributes", JsonArray())
          addProperty("isAttachIframe", true)
        }

        // The full snapshot is re-emitted as an incremental mutation with the event's original
        // timestamp.
        val event = SessionEvent(
          RREventType.INCREMENTAL_SNAPSHOT.value,
          rrwebEvent.timestamp,
          mutation,
          -1L
        )

        // From here on, incremental events are accepted; before this they fall through to the null
        // branch.
        webViewData.state = WebViewState.PROCESSING

        event
      }
      rrwebEvent.type == RREventType.INCREMENTAL_SNAPSHOT.value &&
        webViewData.state == WebViewState.PROCESSING -> {
        val source = rrwebEvent.data.get("source").asInt
        // A source id with no enum entry gives null and goes to the else branch, which keeps the
        // event's own type.
        when (IncrementalSource.byId()[source]) {
          IncrementalSource.MOUSE_INTERACTION -> {
            rrwebEvent.data.apply {
                remapIds(this, listOf("id"))
            }
            SessionEvent(
              RREventType.INCREMENTAL_SNAPSHOT.value,
              rrwebEvent.timestamp,
              rrwebEvent.data,
              -1L
            )
          }
          IncrementalSource.VIEWPORT_RESIZE -> SessionEvent(
            RREventType.INCREMENTAL_SNAPSHOT.value,
            rrwebEvent.timestamp,
            rrwebEvent.data,
            -1L
          )
          IncrementalSource.MUTATION -> {
            val adds = rrwebEvent.data.getAsJsonArray("adds")
            val removes = rrwebEvent.data.getAsJsonArray("removes")
            val attributes = rrwebEvent.data.getAsJsonArray("attributes")
            val texts = rrwebEvent.data.getAsJsonArray("texts")

            // Added nodes are remapped like the full snapshot's tree, and get the current root id
            // so they belong to the page's document.
            for (add in adds) {
                // A JSON-null neighbour id, such as a missing nextId, is left untouched by
                // remapIds.
                remapIds(add.asJsonObject, listOf("parentId", "nextId", "previousId"))
                val node = add.asJsonObject.get("node").asJsonObject
                remapNodeIds(node)
                propagateRootId(node, webViewData.rootNodeId)
            }

            // Removals still go through getOrPut, so an id never seen before gets a new mapped
            // value.
            for (remove in removes) {
                remapIds(remove.asJsonObject, listOf("parentId", "id"))
            }

            for (attribute in attributes) {
                remapIds(attribute.asJsonObject, listOf("id"))
            }

            for (text in texts) {
                remapIds(text.asJsonObject, listOf("id"))
            }

            SessionEvent(
              RREventType.INCREMENTAL_SNAPSHOT.value,
              rrwebEvent.timestamp,
              rrwebEvent.data,
              -1L
            )
          }
          IncrementalSource.DRAG,
          IncrementalSource.TOUCH_MOVE,
          IncrementalSource.MOUSE_MOVE -> {
            // Each position entry carries its own node id.
            val positions = rrwebEvent.data.getAsJsonArray("positions")
            for (position in positions) {
                remapIds(position.asJsonObject, listOf("id"))
            }
            SessionEvent(
              RREventType.INCREMENTAL_SNAPSHOT.value,
              rrwebEvent.timestamp,
              rrwebEvent.data,
              -1L
            )
          }
          IncrementalSource.SCROLL,
          IncrementalSource.CANVAS_MUTATION,
          IncrementalSource.MEDIA_INTERACTION,
          IncrementalSource.STYLE_SHEET_RULE -> {
            remapIds(rrwebEvent.data, listOf("id"))
            SessionEvent(
              RREventType.INCREMENTAL_SNAPSHOT.value,
              rrwebEvent.timestamp,
              rrwebEvent.data,
              -1L
            )
          }
          IncrementalSource.INPUT -> {
            remapIds(rrwebEvent.data, listOf("id"))
            val data = rrwebEvent.data
            // Style ids use a map separate from node ids, so page style id 5 and node id 5 can map
            // to different values.
            webViewData.styleIds.run {
                for (key in listOf("styleId")) {
                    if (data.has(key) && data.get(key).isJsonNull.not()) {
                        val id = data.get(key).asNumber.toInt()
                        val mapped = map.getOrPut(id) { IdGenerator.counter.incrementAndGet() }
                        data.addProperty(key, mapped as Int)
                    }
                }
            }
            SessionEvent(
              RREventType.INCREMENTAL_SNAPSHOT.value,
              rrwebEvent.timestamp,
              rrwebEvent.data,
              -1L
            )
          }
          IncrementalSource.STYLE_DECLARATION -> {
            remapIds(rrwebEvent.data, listOf("id"))
            val data = rrwebEvent.data

            webViewData.styleIds.run {
                for (key in listOf("styleId")) {
                    if (data.has(key) && data.get(key).isJsonNull.not()) {
                        val id = data.get(key).asNumber.toInt()
                        val mapped = map.getOrPut(id) { IdGenerator.counter.incrementAndGet() }
                        data.addProperty(key, mapped as Int)
                    }
                }
            }
            SessionEvent(
              RREventType.INCREMENTAL_SNAPSHOT.value,
              rrwebEvent.timestamp,
              rrwebEvent.data,
              -1L
            )
          }
          IncrementalSource.SELECTION -> {
            // Selection ranges refer to nodes through start and end rather than id.
            for (range in rrwebEvent.data.getAsJsonArray("ranges")) {
                remapIds(range.asJsonObject, listOf("start", "end"))
            }
            SessionEvent(
              RREventType.INCREMENTAL_SNAPSHOT.value,
              rrwebEvent.timestamp,
              rrwebEvent.data,
              -1L
            )
          }
          // LOG events are dropped.
          IncrementalSource.LOG -> null
          else -> {
            SessionEvent(
              rrwebEvent.type,
              rrwebEvent.timestamp,
              rrwebEvent.data,
              -1L
            )
          }
        }
      }
      else -> {
        // Reached by incremental events before the first full snapshot and by events of any other
        // type.
        null
      }
    }
    return sessionEvent
  }

  /**
   * Walks the tree depth-first with an explicit stack instead of recursion, remapping id and
   * rootId on each node. Children are pushed in reverse, so they are popped in document order.
   */
  private fun remapNodeIds(node: JsonObject) {
      val pending = ArrayDeque<JsonObject>()
      pending.addLast(node)
      while (pending.isNotEmpty()) {
          val current = pending.removeLast()
          remapIds(current, listOf("id", "rootId"))
          if (current.has("childNodes")) {
              val childNodes = current.getAsJsonArray("childNodes")
              for (i in childNodes.size() - 1 downTo 0) {
                  pending.addLast(childNodes[i].asJsonObject)
              }
          }
      }
  }

  /**
   * For each key that is present and not JSON null, replaces the number with its mapped value,
   * taking the next counter value the first time an id is seen. For example, with the counter at
   * 200, unseen id 7 becomes 201, and later events with id 7 also get 201 until a full snapshot
   * clears the map.
   */
  private fun remapIds(node: JsonObject, keys: List<String>) {
    webViewData.nodeIds.run {
        for (key in keys) {
            if (node.has(key) && node.get(key).isJsonNull.not()) {
                val id = node.get(key).asNumber.toInt()
                val mapped = map.getOrPut(id) { IdGenerator.counter.incrementAndGet() }
                node.addProperty(key, mapped as Int)
            }
        }
    }
  }

  /**
   * Uses the same reverse-push stack walk to add rootId to typed nodes, except document nodes and
   * nodes that already have one. Nodes without a type get no rootId, but their children are still
   * visited.
   */
  private fun propagateRootId(node: JsonObject, rootId: Int) {
      val pending = ArrayDeque<JsonObject>()
      pending.addLast(node)
      while (pending.isNotEmpty()) {
          val current = pending.removeLast()
          if (current.has("type")) {
              if (current.get("type").asInt != NodeType.DOCUMENT.value) {
                  if (!current.has("rootId")) {
                      current.addProperty("rootId", rootId)
                  }
              }
          }
          if (current.has("childNodes") && current.get("childNodes") is JsonArray) {
              val childNodes = current.getAsJsonArray("childNodes")
              for (i in childNodes.size() - 1 downTo 0) {
                  pending.addLast(childNodes[i].asJsonObject)
              }
          }
      }
  }
}
