/*
 * Lazily builds the skip message, reading the pending file count only when the lambda is invoked.
 */
package network

class PendingUploadAction(private val session: UploadSession) : () -> String {
    override fun invoke() = "Upload of ${session.pendingFiles.size} files in progress, skipping."
}
