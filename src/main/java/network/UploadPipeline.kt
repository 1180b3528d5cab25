/*
 * Drains the session's pipeline channel one trigger at a time, turning each trigger into an upload
 * pass. A trigger is skipped while files are still pending. Otherwise a scan on the storage IO
 * dispatcher refills pendingFiles. Each file's blocks are then read, built into a request and
 * uploaded in order. The daily throttle can end a pass early. Success, a throttle break and a
 * failure all clear pendingFiles, so the next trigger rescans.
 */
package network

import java.util.Date
import kotlinx.coroutines.async
import persistence.FileReplayStorage

class UploadPipeline(private val session: UploadSession) {
    suspend fun run() {
        // Suspends until a message arrives and ends only when the channel is closed; the message
        // content itself is never read.
        for (message in session.pipelineChannel) {
            if (session.pendingFiles.isNotEmpty()) {
                session.logger.warnLazy(PendingUploadAction(session))
                continue
            }

            // Awaiting ensures the scan has replaced pendingFiles before the emptiness check
            // below.
            session.sessionReplayDispatchers.scope
                .async(session.sessionReplayDispatchers.storageIODispatcher) { PendingFileScan(session).run() }
                .await()

            if (session.pendingFiles.isEmpty()) {
                session.logger.delegate?.warn("No data to upload. Skipping.")
                continue
            }

            try {
                for (filePath in session.pendingFiles) {
                    val events = (session.storage as FileReplayStorage).readBlocks(filePath)
                    // A file with no readable blocks still gets the single-file block run for its
                    // path before the loop moves on.
                    if (events == null) {
                        session.logger.delegate?.info("Empty data block. Skipping.")
                        session.sessionReplayDispatchers.scope.async(session.sessionReplayDispatchers.storageIODispatcher) {
                            SingleFileUploadBlock(session, filePath).run()
                        }.await()
                        continue
                    }
                    val throttle = session.throttle as ThrottleState?
                    // Stop uploading once today's limit has been reached
                    if (throttle != null && throttle.enabled && throttle.limit != Int.MAX_VALUE) {
                        val currentDay = ThrottleState.dateFormat.format(Date())
                        // For example, with the stored date equal to today, a limit of 50 and a
                        // count of 50, the reset is launched and the pass stops; a stale date
                        // skips this check.
                        if (throttle.date == currentDay && throttle.count >= throttle.limit) {
                            throttle.runner.launch(ThrottleResetAction(throttle))
                            session.logger.infoLazy(ThrottleLimitMessage.INSTANCE)
                            break
                        }
                    }
                    val urlResponse = session.buildRequest(events, filePath)
                    session.uploadRequest(urlResponse, filePath)
                }
                // Also reached after a throttle break, so any files not yet uploaded are dropped
                // here and found again by the next scan.
                session.pendingFiles = emptyList()
            } catch (e: Throwable) {
                try {
                    session.logger.error("Error when uploading data from pipeline. Error: ${e.message}")
                } finally {
                    session.pendingFiles = emptyList()
                }
            }
        }
        session.logger.delegate?.warn("Reached end of upload channel, may not upload again")
    }
}
