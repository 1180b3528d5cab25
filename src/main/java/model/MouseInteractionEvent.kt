/*
 * Wraps mouse interaction data, timestamp and sequence id as an incremental-snapshot session
 * event.
 */
package model

class MouseInteractionEvent(
  mouseInteractionData: MouseInteractionData,
  timestamp: Long,
  seqId: Long,
) :
  SessionEvent(
    RREventType.INCREMENTAL_SNAPSHOT.value,
    timestamp,
    mouseInteractionData,
    seqId,
  )
