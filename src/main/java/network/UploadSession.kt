/*
 * Holds the state shared by one upload session: storage, dispatchers, logger, size and event
 * limits, throttle, two unbounded channels and counters. The scan and the pipeline replace
 * pendingFiles as a whole rather than changing it in place. Subclasses decide how a request is
 * built and sent. Constructing a session registers a JVM shutdown hook built from it.
 */
package network

import app.BackgroundRunner
import app.SafeLogger
import kotlinx.coroutines.channels.Channel
import storage.ReplayStorage
import java.util.concurrent.atomic.AtomicInteger

abstract class UploadSession(
    val storage: ReplayStorage,
    val sessionReplayDispatchers: BackgroundRunner,
    val logger: SafeLogger,
    val maxFileSize: Long,
    val minimumEventCount: Int,
    val inlineBlocksToBase64: Boolean,
    val throttle: ThrottleConfig?
) {
    /**
     * Uses fixed defaults: a maximum file size of 10000, a minimum event count of 100000 and no
     * base64 inlining.
     */
    constructor(
        storage: ReplayStorage,
        sessionReplayDispatchers: BackgroundRunner,
        logger: SafeLogger,
        throttle: ThrottleConfig?
    ) : this(
        storage,
        sessionReplayDispatchers,
        logger,
        10000L,
        100000,
        false,
        throttle
    )

    var pendingFiles = emptyList<String>()
    val inputChannel = Channel<WriteQueueMessage>(Channel.UNLIMITED)
    val pipelineChannel = Channel<String>(Channel.UNLIMITED)
    val activeCount = AtomicInteger(0)
    var stopped = false
    var closed = false
    val refCount = AtomicInteger(1)

    abstract fun buildRequest(events: ArrayList<String>, filePath: String): SimpleUrlResponse
    abstract suspend fun uploadRequest(urlResponse: SimpleUrlResponse, filePath: String): Any

    init {
        registerShutdownHook()
    }

    fun registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(ShutdownHook(this))
    }
}
