package webview

/**
 * A WebView bridge waits for the page's full snapshot before it forwards incremental events.
 */
internal enum class WebViewState {
    /**
     * Incremental events seen in this state are held, not forwarded.
     */
    WAITING_FOR_FULL_SNAPSHOT,
    PROCESSING,
}
