// Stand-in for the config server and the upload server, which can't be reached from here: a small
// working HTTP server on loopback. The library is pointed at it by its settings (the config
// server's address override and the upload address).
package standin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

class StandInServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val configs = ConcurrentHashMap<String, JsonObject>()

    /** Bodies of the accepted uploads, in arrival order. */
    val uploads = CopyOnWriteArrayList<String>()

    /** Config requests seen, answered or refused. */
    val configRequests = AtomicInteger()

    /** While set, config answers wait until it is counted down. */
    @Volatile
    var configGate: CountDownLatch? = null

    val configUrl: String get() = "http://127.0.0.1:${server.address.port}/config"
    val uploadUrl: String get() = "http://127.0.0.1:${server.address.port}/upload"

    init {
        server.createContext("/config") { exchange -> exchange.use { answerConfig(it) } }
        server.createContext("/upload") { exchange -> exchange.use { answerUpload(it) } }
        server.start()
    }

    /**
     * Sets the configs served for [apiKey]: a JSON object of namespaces, such as
     * {"sessionReplay": {"sr_android_privacy_config": {...}}}.
     */
    fun setConfig(apiKey: String, configsJson: String) {
        configs[apiKey] = JsonParser.parseString(configsJson).asJsonObject
    }

    private fun answerConfig(exchange: HttpExchange) {
        configRequests.incrementAndGet()
        configGate?.await()
        val params = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val apiKey = params.firstOrNull { it.first == "api_key" }?.second
        val known = apiKey?.let { configs[it] }
        if (exchange.requestMethod != "GET" || known == null) {
            return reply(exchange, 401, "{\"error\":\"unknown api key\"}")
        }
        // Only the asked-for "namespace.key" entries are answered.
        val answer = JsonObject()
        params.filter { it.first == "config_keys" }.forEach { (_, path) ->
            val namespace = path.substringBefore('.')
            val key = path.substringAfter('.')
            val value = known.getAsJsonObject(namespace)?.get(key) ?: return@forEach
            if (!answer.has(namespace)) answer.add(namespace, JsonObject())
            answer.getAsJsonObject(namespace).add(key, value)
        }
        reply(exchange, 200, JsonObject().apply { add("configs", answer) }.toString())
    }

    private fun answerUpload(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (exchange.requestMethod != "POST" || auth.isNullOrBlank() || auth.removePrefix("Bearer").isBlank()) {
            return reply(exchange, 401, "{\"error\":\"missing api key\"}")
        }
        uploads.add(body)
        reply(exchange, 200, "{\"code\":200}")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
