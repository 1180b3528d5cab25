package model

/**
 * rrweb's event type codes (EventType in its type definitions).
 */
enum class RREventType(val value: Int) {
    /**
     * Values must stay rrweb's codes; only these three event types are defined.
     */
    FULL_SNAPSHOT(2),
    INCREMENTAL_SNAPSHOT(3),
    META(4),
}
