package touch

import android.view.MotionEvent
import model.MouseInteractionData
import model.MouseInteractionEvent
import model.ViewNode

/**
 * Maps MotionEvents to rrweb touch interactions, in screen pixels like the snapshot's root view.
 */
internal object TouchMapper {
    // rrweb's MouseInteractions codes.
    private const val TOUCH_START = 7
    private const val TOUCH_END = 9
    private const val TOUCH_CANCEL = 10

    /** The interaction for a down, up or cancel; null for other actions. */
    fun toInteractionEvent(motionEvent: MotionEvent, time: Long, seqId: Long): MouseInteractionEvent? {
        // actionMasked drops the pointer index, so moves and extra pointers (ACTION_POINTER_DOWN)
        // fall through to null.
        val type = when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> TOUCH_START
            MotionEvent.ACTION_UP -> TOUCH_END
            MotionEvent.ACTION_CANCEL -> TOUCH_CANCEL
            else -> return null
        }
        // The target is always the document id, not the touched view.
        return MouseInteractionEvent(
            MouseInteractionData(type, ViewNode.defaultId(), touchX(motionEvent), touchY(motionEvent)),
            time,
            seqId,
        )
    }

    /**
     * rawX is measured from the screen, not from the view that got the event.
     */
    fun touchX(e: MotionEvent): Float = e.rawX

    fun touchY(e: MotionEvent): Float = e.rawY
}
