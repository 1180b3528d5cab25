package storage

import android.content.Context
import app.SafeLogger

/**
 * String values by key in the app's SharedPreferences, kept across starts.
 */
open class BaseStorage(context: Context, val logger: SafeLogger) {
    /**
     * Private to the app, and every instance shares the same preferences file.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun read(key: String): String? = preferences.getString(key, null)

    fun write(key: String, value: String) {
        // apply writes to disk asynchronously, but a read right after already sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    companion object {
        const val PREFERENCES_NAME = "session-replay-storage"
    }
}
