/*
 * Builds the session's list of files to upload from the storage directory, leaving out the file
 * stored under the current-file key. Only when no other file is present does it fall back to the
 * current file, and only if that file still exists. A FileNotFoundException is logged, and
 * pendingFiles is left unchanged.
 */
package network

import java.io.File
import java.io.FileNotFoundException
import persistence.FileReplayStorage
import persistence.MissingFileEvent

class PendingFileScan(private val session: UploadSession) {
    fun run() {
        try {
            val currentFile = (session.storage as FileReplayStorage).getString("persistent-storage-current-file-uri")
            // A null listing, which Java returns for a missing or unreadable directory, becomes an
            // empty list, so the scan falls through to the current-file fallback.
            val files = (session.storage as FileReplayStorage).storageDir.listFiles()?.map { it.name } ?: emptyList()
            session.pendingFiles = files
                .filter { it != currentFile }
                .ifEmpty {
                    currentFile?.let {
                        // Size of the current file, or -1 when it is missing
                        val fileStorage = session.storage as FileReplayStorage
                        val file = File(fileStorage.storageDir, it)
                        val fileSize = if (!file.exists()) {
                            fileStorage.logger.errorLazy(MissingFileEvent(it))
                            -1L
                        } else {
                            file.length()
                        }
                        // A zero-byte current file still passes with size 0 and is listed, while a
                        // missing one gives -1 and an empty list.
                        if (fileSize >= 0) {
                            (session.storage as FileReplayStorage).markCurrentFile()
                            listOf(it)
                        } else emptyList()
                    } ?: emptyList()
                }
        } catch (e: FileNotFoundException) {
            e.message?.let { session.logger.errorLazy(ScanErrorMessage(it)) }
        }
    }
}
