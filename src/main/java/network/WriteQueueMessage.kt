/*
 * Pairs a message type with an optional session event.
 */
package network

import model.SessionEvent

data class WriteQueueMessage(
    val type: WriteQueueMessageType,
    val data: SessionEvent?
)
