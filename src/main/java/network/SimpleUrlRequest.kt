package network

import app.SafeLogger
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * One blocking HTTP request over HttpURLConnection. A connection failure is thrown to the caller;
 * any HTTP status is returned as a response, with the error body for non-2xx codes.
 */
class SimpleUrlRequest(
    private val method: String,
    private val url: String,
    private val body: String?,
    private val headers: Map<String, String>,
    private val queryParams: List<QueryParam>,
    private val logger: SafeLogger
) {
    fun execute(): SimpleUrlResponse {
        // Repeated names stay repeated, in the given order.
        val query = queryParams.joinToString("&") {
            // Example: name "a b" and value "x&y" give a+b=x%26y; spaces become +.
            URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        // Uses & when the url already has a query, and ? otherwise.
        val fullUrl = if (query.isEmpty()) url else url + (if (url.contains('?')) "&" else "?") + query

        val connection = URL(fullUrl).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // 15 seconds each for connecting and for reading; a timeout throws to the caller.
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // A GET never sends a body, even when one is given.
            if (body != null && method != "GET") {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }

            val code = connection.responseCode
            // The query (it holds the api key) is left out of the log.
            logger.debugLazy { "$method $url: $code" }
            // errorStream can be null, for example when the server sent no body; text is then
            // null.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }
            // The second field is always 0 here.
            return SimpleUrlResponse(code, 0, text)
        } finally {
            // Runs even when writing or reading throws.
            connection.disconnect()
        }
    }
}
