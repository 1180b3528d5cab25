/*
 * Checks the compressed form of an event and the sampling decision made from a session id.
 */
package replay

import com.google.gson.Gson
import model.SessionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.Inflater

@RunWith(RobolectricTestRunner::class)
class PackingAndSamplingTest {
    @Test
    fun compressDeflatesEventJsonWithVersion() {
        val packed = EventCompressor().compress(SessionEvent(3, 1000L, mapOf("text" to "é"), 7L))
        // The packed value is a JSON string; encoding its characters as ISO-8859-1 gives one byte
        // per character, and those bytes are raw deflate data.
        val inflater = Inflater().apply { setInput(Gson().fromJson(packed, String::class.java).toByteArray(Charsets.ISO_8859_1)) }
        val out = ByteArray(1000)
        val size = inflater.inflate(out)
        // The inflated JSON keeps the field order, keeps "é" intact, and appends "v":"v1".
        assertEquals("""{"type":3,"timestamp":1000,"data":{"text":"é"},"seqId":7,"v":"v1"}""", String(out, 0, size))
    }

    @Test
    fun sampleRateDecidesBySessionId() {
        val ids = listOf(1_000_000_000_000L, 1_700_000_000_000L, 1_760_000_000_000L, 2_500_000_000_000L)
        assertEquals(List(4) { false }, ids.map(SampleRateDecider(0)::isSampled))
        assertEquals(List(4) { true }, ids.map(SampleRateDecider(1)::isSampled))
        val half = listOf(true, true, false, false)
        // At 0.5 the first two ids are sampled and the last two aren't; the repeated call shows
        // that the same ids always get the same result.
        assertEquals(half, ids.map(SampleRateDecider(0.5)::isSampled))
        assertEquals(half, ids.map(SampleRateDecider(0.5)::isSampled))
    }
}
