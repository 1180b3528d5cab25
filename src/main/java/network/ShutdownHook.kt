package network

/** Ends the session's channels when the JVM exits, so its write loop and pipeline stop. */
class ShutdownHook(private val session: UploadSession) : Thread() {
    /**
     * closed is set before the channels close, so anything checking it sees the shutdown first.
     */
    override fun run() {
        session.closed = true
        session.inputChannel.close()
        session.pipelineChannel.close()
    }
}
