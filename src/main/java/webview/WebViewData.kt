/*
 * Per-WebView state used by the bridge. Equality and hashing use only url and webViewNodeId, so
 * the id maps, root id, injection flag and state never affect them.
 */
package webview

import cache.CacheStore

/**
 * Holds per-WebView id maps and replay state; they are reset by each full snapshot.
 */
internal class WebViewData(val webViewNodeId: Int) {

    var url: String? = null

    val nodeIds = CacheStore()
    val styleIds = CacheStore()
    var isInjected = false

    var rootNodeId = -1
    /**
     * Starts waiting for a full snapshot; the bridge switches it to PROCESSING when one arrives.
     */
    var state: WebViewState = WebViewState.WAITING_FOR_FULL_SNAPSHOT

    override fun toString(): String = "WebViewData(url=$url, webViewNodeId=$webViewNodeId)"

    override fun hashCode(): Int {
        var result = url?.hashCode() ?: 0
        result = 31 * result + webViewNodeId.hashCode()
        return result
    }

    /**
     * url is mutable, so changing it changes both equality and the hash code.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebViewData) return false

        if (url != other.url) return false
        if (webViewNodeId != other.webViewNodeId) return false

        return true
    }
}
