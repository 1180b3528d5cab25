/*
 * Turns a session event into a JSON string literal holding its deflated JSON form. The event is
 * first serialized by Gson, then tagged with a version field, and only then compressed, so the
 * version travels inside the compressed payload.
 */
package replay

import com.google.gson.Gson
import model.SessionEvent
import org.json.JSONObject
import java.util.zip.Deflater

/**
 * Compresses a SessionEvent.
 * Uses JSON serialization, adds version field, and deflate compression.
 */
class EventCompressor {

    private val gson: Gson = Gson()

    fun compress(event: SessionEvent): String {
        val json = JSONObject(gson.toJson(event))
        json.put(VERSION_KEY, VERSION_VALUE)
        return compress(json.toString())
    }

    private fun compress(str: String): String {
        val data = str.toByteArray(Charsets.UTF_8)
        val buffer = ByteArray(data.size * 4)

        val deflater = Deflater()
        deflater.setInput(data)
        deflater.finish()
        val compressedSize = deflater.deflate(buffer)
        deflater.end()

        val compressed = buffer.copyOfRange(0, compressedSize)
        // ISO-8859-1 maps each byte to one char and back, so the compressed bytes survive; Gson
        // then quotes and escapes them as JSON.
        val string = String(compressed, Charsets.ISO_8859_1)
        return gson.toJson(string)
    }

    companion object {
        private const val VERSION_KEY = "v"
        private const val VERSION_VALUE = "v1"
    }
}
