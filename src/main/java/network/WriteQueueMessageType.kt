package network

/**
 * Both kinds are handled in order on one loop, so a FLUSH covers every earlier WRITE.
 */
enum class WriteQueueMessageType {
    /** Append the message's event to the current block. */
    WRITE,

    /** Write the appended events to disk. */
    FLUSH,
}
