/*
 * Adapts a SessionReplay into a plain two-argument function, so a caller can pass the old and new
 * configs positionally without holding the replay type.
 */
package replay

import com.amplitude.android.sessionreplay.SessionReplay
import com.amplitude.android.sessionreplay.config.SessionReplayConfig

/** Function reference to [SessionReplay.onConfigChangedHandler]. */
class ConfigChangedHandlerRef(private val receiver: SessionReplay) :
    (SessionReplayConfig, SessionReplayConfig) -> Unit {
    override fun invoke(oldConfig: SessionReplayConfig, newConfig: SessionReplayConfig) =
        receiver.onConfigChangedHandler(oldConfig, newConfig)
}
