/*
 * Suspends until the next local midnight, then lets the throttle state start its count again.
 */
package network

import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Waits for the next day, then clears the day's upload count. */
class ThrottleResetAction(private val throttle: ThrottleState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Tomorrow at 00:00:00.000 local time; called at 22:30, the delay below comes to 1.5
        // hours.
        val nextDay = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        delay(nextDay.timeInMillis - System.currentTimeMillis())
        // resetOnNewDay compares formatted dates, so the count clears only if the date string has
        // changed by the time the delay ends.
        throttle.resetOnNewDay()
    }
}
