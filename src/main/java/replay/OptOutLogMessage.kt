/*
 * Lazy log text for a session skipped by sampling; sessionId is read only when built.
 */
package replay

import com.amplitude.android.sessionreplay.SessionReplay

class OptOutLogMessage(private val replay: SessionReplay) : () -> String {
    override fun invoke(): String {
        return "Opting session ${replay.sessionId} out of recording due to sample rate."
    }
}
