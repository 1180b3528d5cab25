package webview

/**
 * Supplies, as a lazy function, the log text for the start of rrweb injection.
 */
internal object InjectStartMessage : () -> String {
    override fun invoke(): String = "[WebView] Going to inject rrweb"
}
