package webview

/**
 * Builds, on each call, a log message that includes the full injected script text.
 */
internal class InjectedScriptMessage(private val script: String) : () -> String {
    override fun invoke(): String = "[WebView] Injected rrweb script into WebView: $script"
}
