package replay

import com.amplitude.android.sessionreplay.SessionReplay
import model.SessionEvent

/** Function reference to [SessionReplay.storeEventsForSession] for the replay's own session. */
class StoreEventsRef(private val receiver: SessionReplay) : (List<SessionEvent>) -> Unit {
    /**
     * sessionId is read on every call, so a change of session is followed.
     */
    override fun invoke(events: List<SessionEvent>) =
        receiver.storeEventsForSession(events, receiver.sessionId)
}
