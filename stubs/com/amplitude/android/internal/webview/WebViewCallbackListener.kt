// Stand-in for the host analytics SDK's WebView event type: the shape of one rrweb event as the
// page's script sends it, parsed with Gson. Written from this library's calls.
package com.amplitude.android.internal.webview

import com.google.gson.JsonObject

interface WebViewCallbackListener {
    class BrowserEvent(val type: Int, val timestamp: Long, val data: JsonObject)
}
