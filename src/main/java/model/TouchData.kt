package model

/** One touch point of a TouchMove event; timeOffset is relative to the event's timestamp. */
class TouchPosition(
    val x: Int,
    val y: Int,
    val id: Int,
    val timeOffset: Long,
)

/** Data of an rrweb TouchMove incremental snapshot. */
class TouchMoveData(
    val source: Int,
    val positions: List<TouchPosition>,
)

/** Data of an rrweb MouseInteraction incremental snapshot; type is rrweb's MouseInteractions code. */
class MouseInteractionData(
    val type: Int,
    val id: Int,
    val x: Float,
    val y: Float,
) {
    /**
     * Set from the enum rather than passed in, so every instance carries source 2, the
     * MouseInteraction code that rrweb expects.
     */
    val source: Int = IncrementalSource.MOUSE_INTERACTION.value
}

/** An rrweb incremental snapshot event. */
class IncrementalSnapshotEvent(
    data: Any,
    timestamp: Long,
    seqId: Long,
) : SessionEvent(RREventType.INCREMENTAL_SNAPSHOT.value, timestamp, data, seqId)
