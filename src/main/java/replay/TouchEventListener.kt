/*
 * Records touch gestures for session replay. On the UI thread, move events accumulate positions
 * and a batch start time in replay.replayState. Down, up and cancel events take that pending
 * state, reset it for the next gesture, and hand it with a copy of the event to the background
 * processor. There, recordTouch stores a touch-move batch and an interaction event for the current
 * session. The shared replayState is only read and replaced on the listener's thread; each
 * background task gets its own captured list.
 */
package replay

import android.os.SystemClock
import android.view.MotionEvent
import com.amplitude.android.sessionreplay.SessionReplay
import curtains.OnTouchEventListener
import model.IncrementalSnapshotEvent
import model.IncrementalSource
import model.TouchMoveData
import model.TouchPosition
import model.ViewNode
import touch.TouchMapper

class TouchEventListener(private val replay: SessionReplay) : OnTouchEventListener {

    companion object {
        /**
         * Runs on the background processor. The move batch is emitted only when positions exist
         * and a start time was set, stamped with that time. Its sequence id is drawn before the
         * interaction's, so the batch orders first.
         */
        private fun recordTouch(
            pendingPositions: ArrayList<TouchPosition>,
            lastTimestamp: Long?,
            replay: SessionReplay,
            motionEvent: MotionEvent,
            eventTime: Long,
        ) {
            val events = mutableListOf<Any>()
            if (pendingPositions.isNotEmpty() && lastTimestamp != null) {
                val sequenceId = replay.snapshotSequence.incrementAndGet()
                events.add(
                    IncrementalSnapshotEvent(
                        TouchMoveData(
                            IncrementalSource.TOUCH_MOVE.value,
                            pendingPositions,
                        ),
                        lastTimestamp,
                        sequenceId,
                    ),
                )
            }

            // Generate a mouse interaction event for the touch
            val interactionEvent =
                TouchMapper.toInteractionEvent(motionEvent, eventTime, replay.snapshotSequence.incrementAndGet())
            // The copy was obtained for this task alone and is recycled once mapped, so nothing
            // may touch it afterwards.
            motionEvent.recycle()
            if (interactionEvent != null) {
                events.add(interactionEvent)
            }

            // Store all events
            if (events.isNotEmpty()) {
                // Nothing is stored when there were no moves and the mapper returned null.
                replay.storeEventsForSession(events, replay.sessionId)
            }
        }
    }

    override fun onTouchEvent(motionEvent: MotionEvent) {
        // While recording is off, moves are not accumulated either.
        if (!replay.shouldRecord()) {
            return
        }

        // Other masked actions, such as secondary pointer events, are ignored.
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Converts the event's uptime to replay time by subtracting its age, e.g.
                // replay.time 10000, uptime now 5020, eventTime 5000 gives 9980.
                val eventTime = replay.time - (SystemClock.uptimeMillis() - motionEvent.eventTime)
                // The old list and time are captured, then replaced rather than cleared, so the
                // background task alone holds the captured list.
                val pendingPositions = replay.replayState.pendingPositions
                val lastTimestamp = replay.replayState.lastTimestamp

                // Reset for new gesture
                replay.replayState.pendingPositions = arrayListOf()
                replay.replayState.lastTimestamp = null

                // Submit touch event processing to background thread, with a copy of the event,
                // which Android recycles once its dispatch ends
                val copy = MotionEvent.obtain(motionEvent)
                replay.backgroundProcessor.submit {
                    recordTouch(
                        pendingPositions = pendingPositions,
                        lastTimestamp = lastTimestamp,
                        replay = replay,
                        motionEvent = copy,
                        eventTime = eventTime,
                    )
                }
            }

            // Ends a gesture like DOWN does: pending moves are flushed ahead of the up or cancel
            // interaction.
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                // Calculate event time using the motion event time from the system time and replay time
                val eventTime = replay.time - (SystemClock.uptimeMillis() - motionEvent.eventTime)
                val pendingPositions = replay.replayState.pendingPositions
                val lastTimestamp = replay.replayState.lastTimestamp

                // Reset for new gesture
                replay.replayState.pendingPositions = arrayListOf()
                replay.replayState.lastTimestamp = null

                // Submit touch event processing to background thread, with a copy of the event,
                // which Android recycles once its dispatch ends
                val copy = MotionEvent.obtain(motionEvent)
                replay.backgroundProcessor.submit {
                    recordTouch(
                        pendingPositions = pendingPositions,
                        lastTimestamp = lastTimestamp,
                        replay = replay,
                        motionEvent = copy,
                        eventTime = eventTime,
                    )
                }
            }

            MotionEvent.ACTION_MOVE -> {
                // Only the first move of a gesture sets the batch time, using downTime, so the
                // batch is stamped at the gesture start; each position's timeOffset is likewise
                // measured from downTime.
                if (replay.replayState.lastTimestamp == null) {
                    val eventTime = replay.time - (SystemClock.uptimeMillis() - motionEvent.downTime)
                    replay.replayState.lastTimestamp = eventTime
                }

                val position =
                    if (motionEvent.pointerCount < 1) {
                        null
                    } else {
                        TouchPosition(
                            x = TouchMapper.touchX(motionEvent).toInt(),
                            y = TouchMapper.touchY(motionEvent).toInt(),
                            id = ViewNode.defaultId(),
                            timeOffset = motionEvent.eventTime - motionEvent.downTime,
                        )
                    }
                if (position != null) {
                    replay.replayState.pendingPositions.add(position)
                }
            }
        }
    }
}
