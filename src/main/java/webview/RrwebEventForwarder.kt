package webview

import model.SessionEvent

/**
 * Hands each session event to the injector's storeEvents as a one-element list.
 */
internal class RrwebEventForwarder(private val injector: WebViewInjector) :
    (SessionEvent) -> Unit {

    override fun invoke(event: SessionEvent) {
        injector.storeEvents(listOf(event))
    }
}
