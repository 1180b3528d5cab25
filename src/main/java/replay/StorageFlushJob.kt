/*
 * Suspending callable that flushes the replay's storage each time it runs.
 */
package replay

import com.amplitude.android.sessionreplay.SessionReplay

class StorageFlushJob(private val replay: SessionReplay) {
    suspend operator fun invoke() {
        replay.storage.flush()
    }
}
