package storage

/**
 * Key-value storage that survives restarts: the cached remote config and the upload bookkeeping.
 */
interface ReplayStorage {
    /**
     * Returns default when the key is absent, never null.
     */
    fun getString(key: String, default: String): String

    fun putString(key: String, value: String)
}
