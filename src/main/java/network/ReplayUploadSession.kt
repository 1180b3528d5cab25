package network

import app.BackgroundRunner
import app.SafeLogger
import com.amplitude.android.sessionreplay.Diagnostics
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.launch
import persistence.FileReplayStorage
import replay.EventCompressor
import replay.SerializeDiagnosticsError
import replay.UploadedEventsLog
import replay.UploadingEventsLog

/**
 * Writes the session's events into block files and uploads each block, with the events as
 * rrweb JSON (or packed by EventCompressor when [pack] is set), to [uploadUrl].
 */
class ReplayUploadSession(
    private val fileStorage: FileReplayStorage,
    runner: BackgroundRunner,
    logger: SafeLogger,
    private val apiKey: String,
    private val uploadUrl: String,
    private val pack: Boolean,
    throttle: ThrottleConfig?,
) : UploadSession(fileStorage, runner, logger, throttle) {
    private val gson = Gson()
    private val compressor = EventCompressor()

    /** The events of the request sent last, for the log of its answer. */
    private var sentEvents = ArrayList<String>()

    /** Runs the write loop and the upload pipeline until their channels close. */
    fun start() {
        // Writing runs on the session's scope; uploads run on the network IO dispatcher, where the
        // blocking HTTP calls are made.
        sessionReplayDispatchers.launch { writeEvents() }
        sessionReplayDispatchers.scope.launch(sessionReplayDispatchers.networkIODispatcher) { UploadPipeline(this@ReplayUploadSession).run() }
    }

    private suspend fun writeEvents() {
        // Loops until inputChannel is closed, for example by the shutdown hook.
        for (message in inputChannel) {
            // Errors are caught per message, so one bad event does not stop the loop.
            try {
                when (message.type) {
                    // A WRITE with null data is skipped.
                    WriteQueueMessageType.WRITE -> message.data?.let {
                        // One line per event; Gson's compact output has no line breaks, which fits
                        // the block file format.
                        fileStorage.append(if (pack) compressor.compress(it) else gson.toJson(it))
                    }
                    WriteQueueMessageType.FLUSH -> fileStorage.flush()
                }
            } catch (e: Throwable) {
                logger.errorWithStack(e) { "Error writing replay events: ${e.message}" }
            }
        }
    }

    /** Sends a block's events; its session id is the one in the block's name. */
    override fun buildRequest(events: ArrayList<String>, filePath: String): SimpleUrlResponse {
        logger.debugLazy(UploadingEventsLog(events))
        val body = JsonObject()
        body.addProperty("api_key", apiKey)
        // Block names are <sessionId>-<n>, so "123456-3" gives session 123456; a part before the
        // last '-' that is not a number throws.
        body.addProperty("session_id", filePath.substringBeforeLast('-').toLong())
        // Each stored line is parsed back, so the events go out as nested JSON rather than
        // strings.
        body.add("events", JsonArray().apply { events.forEach { add(JsonParser.parseString(it)) } })
        try {
            // If this fails, it is logged and the request is sent without diagnostics.
            body.add("diagnostics", JsonParser.parseString(Diagnostics.toJsonAndClear(gson)))
        } catch (e: Throwable) {
            logger.errorLazy(SerializeDiagnosticsError(e))
        }
        // Kept for the log that is written once the answer arrives.
        sentEvents = events
        val headers = mapOf("Authorization" to "Bearer $apiKey", "Content-Type" to "application/json")
        // No query parameters are sent; the api key goes in both the body and the header.
        return SimpleUrlRequest("POST", uploadUrl, body.toString(), headers, emptyList(), logger).execute()
    }

    /** Deletes the block once the server has it; otherwise it stays for a later pass. */
    override suspend fun uploadRequest(urlResponse: SimpleUrlResponse, filePath: String): Any {
        // Only exactly 200 counts as success; any other code, even another 2xx, keeps the block.
        if (urlResponse.code != 200) {
            logger.warn("Upload of $filePath failed with code ${urlResponse.code}, keeping it.")
            return false
        }
        // The block is deleted only after success, so a failed block stays for a later pass.
        fileStorage.delete(filePath)
        (throttle as ThrottleState?)?.countUpload()
        logger.infoLazy(UploadedEventsLog(sentEvents, urlResponse))
        return true
    }
}
