/*
 * Injects the rrweb recording script into WebViews and bridges their events back to storeEvents.
 * Per-WebView state in a weak map makes JavaScript enabling and bridge registration happen once
 * per WebView. The same state tracks the page URL, so a new page gets the script again, and
 * injection counts as done only after the script reports true.
 */
package webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import app.SafeLogger
import replay.StoreEventsRef
import java.util.WeakHashMap

/**
 * Handles injection of rrweb JavaScript into WebViews.
 */
class WebViewInjector(
    val storeEvents: StoreEventsRef,
    val logger: SafeLogger,
    context: Context,
) {
    /**
     * Script text is produced from the context on first use, then reused for every WebView.
     */
    private val script by lazy(ReadRrwebScript(context))

    // Track WebView injection state (using WeakHashMap to prevent memory leaks)
    private val webViewStates = WeakHashMap<WebView, WebViewData>()

    @SuppressLint("SetJavaScriptEnabled")
    fun attachToWebView(
        webView: WebView,
        nodeId: Int,
    ) {
        // Get or create WebView state
        if (!webViewStates.containsKey(webView)) {
            val webViewData = WebViewData(nodeId)

            val interfaceInstance =
                WebViewBridge(
                    webViewData,
                    RrwebEventForwarder(this),
                )

            webView.settings.javaScriptEnabled = true
            webView.addJavascriptInterface(interfaceInstance, "AmplitudeNativeSessionReplay")

            webViewStates[webView] = webViewData
        }

        // Non-null because the entry either existed or was just added above.
        val webViewData = webViewStates[webView]!!

        val url = webView.url
        if (webViewData.url != url) {
            webViewData.url = url
            webViewData.isInjected = false
        }

        if (!webViewData.isInjected) {
            logger.debugLazy(InjectStartMessage)
            webView.evaluateJavascript(script) { result ->
                logger.debugLazy(InjectedScriptMessage(result))
                // Any other result leaves isInjected false, so the next attach call evaluates the
                // script again.
                if (result == "true") {
                    webViewData.isInjected = true
                }
            }
        }
    }
}
