package replay

import kotlin.math.abs

/**
 * Uses sessionId to determine if the user should be part of the sample
 * Rate determines the % likelihood they should be part of the sample
 *
 * Caches the result for each sessionId so that we don't have to recalculate it
 * all the time.
 */
class SampleRateDecider(sampleRate: Number) {
    private val sampleRate: Double = sampleRate.toDouble()
    private val sampleCache: MutableMap<Long, Boolean> = LinkedHashMap()

    fun isSampled(sessionId: Long): Boolean {
        // One decision per sessionId; later calls return the cached result.
        return sampleCache.getOrPut(sessionId) {
            var hash = 0L
            val data = sessionId.toString()
            for (i in data.indices) {
                // This is hash * 31 + char code, wrapping on Long overflow. For sessionId 1: "1"
                // gives hash 49, and 49 * 31 % 100 = 19, so 0.19. The session is sampled when
                // sampleRate > 0.19.
                hash = (hash shl 5) - hash + data[i].code
            }
            (abs(hash * 31 % 100) / 100.0) < sampleRate
        }
    }
}
