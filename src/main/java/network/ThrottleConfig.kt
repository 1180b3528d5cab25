package network

import app.BackgroundRunner
import java.text.SimpleDateFormat
import java.util.Locale

/** A daily upload limit; ThrottleState is its one kind, with the count of the day. */
sealed class ThrottleConfig(val enabled: Boolean, val limit: Int)

/**
 * [count] uploads done on [date] (as [dateFormat] writes it); [runner] runs its reset.
 */
class ThrottleState(enabled: Boolean, limit: Int, val runner: BackgroundRunner) : ThrottleConfig(enabled, limit) {
    /**
     * Volatile, so reads outside the synchronized methods see the latest day and count.
     */
    @Volatile
    var date: String = ""

    @Volatile
    var count: Int = 0

    /** Counts one upload, starting the count again on a new day. */
    @Synchronized
    fun countUpload() {
        resetOnNewDay()
        count++
    }

    /** Starts the count again once the day has changed. */
    @Synchronized
    fun resetOnNewDay() {
        // SimpleDateFormat is not thread-safe; this call is made while holding this object's lock.
        val today = dateFormat.format(java.util.Date())
        if (date != today) {
            date = today
            count = 0
        }
    }

    companion object {
        /**
         * Locale.US keeps the digits ASCII whatever the device locale is.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }
}
