/*
 * Holds a coroutine scope and named dispatchers so callers can start background work through a
 * single launch call.
 */
package app

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class BackgroundRunner(
    val scope: CoroutineScope,
    val networkIODispatcher: CoroutineDispatcher,
    val storageIODispatcher: CoroutineDispatcher,
    retryDispatcher: CoroutineDispatcher,
) {
    /**
     * Each dispatcher gets its own single-thread executor, and SupervisorJob keeps one failed
     * child from cancelling the rest.
     */
    constructor() : this(
        CoroutineScope(SupervisorJob()),
        Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
        Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
        Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
    )

    fun launch(block: suspend CoroutineScope.() -> Unit) {
        // Every block goes to the storage dispatcher.
        scope.launch(storageIODispatcher) { block(this) }
    }
}
