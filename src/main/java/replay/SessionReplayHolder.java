/*
 * Keeps a fixed reference to a SessionReplay instance for later use.
 */
package replay;

import com.amplitude.android.sessionreplay.SessionReplay;

public final class SessionReplayHolder {

    public final SessionReplay replay;

    public SessionReplayHolder(SessionReplay replay) {
        this.replay = replay;
    }
}
