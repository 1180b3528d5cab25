package network

import persistence.FileReplayStorage

/** Removes a block that holds no events, as there is nothing of it to upload. */
class SingleFileUploadBlock(private val session: UploadSession, private val file: String) {
    /**
     * The boolean from delete is ignored; if the storage is not a FileReplayStorage, the cast
     * throws.
     */
    fun run() {
        (session.storage as FileReplayStorage).delete(file)
    }
}
