package ru.talnelia.recorder

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the call-recording server, which can't be had here. Serves the calls of a JSON seed file
 * newest first, paged by limit and offset; a call's recording is the seed's "recording" file beside it or
 * the bytes uploaded for it. Every request needs "Authorization: Bearer <token>", else 401.
 */
class CallServer(seed: File, private val token: String) {

    private val dir = seed.parentFile
    private val calls = JSONArray(seed.readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .sortedByDescending { it.getLong("started_at") }
    private val uploads = ConcurrentHashMap<Long, ByteArray>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"
    @Volatile var requests = 0

    init { http.createContext("/api/calls", ::handle); http.start() }

    fun stop() = http.stop(0)

    fun recording(id: Long): ByteArray? = uploads[id]
        ?: call(id)?.optString("recording")?.takeIf { it.isNotEmpty() }?.let { File(dir, it).readBytes() }

    private fun call(id: Long) = calls.find { it.getLong("id") == id }

    private fun handle(ex: HttpExchange) {
        requests++
        val path = ex.requestURI.path.trimEnd('/').split("/") // "", api, calls[, id, recording]
        val id = path.getOrNull(3)?.toLongOrNull()
        val (code, body) = when {
            ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to null
            path.size == 3 && ex.requestMethod == "GET" -> 200 to page(ex.requestURI.query).toByteArray()
            path.size != 5 || path[4] != "recording" || id == null || call(id) == null -> 404 to null
            ex.requestMethod == "POST" -> { uploads[id] = ex.requestBody.readBytes(); 200 to null }
            else -> recording(id)?.let { 200 to it } ?: (404 to null)
        }
        ex.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        ex.responseBody.use { if (body != null) it.write(body) }
    }

    private fun page(query: String?): String {
        val q = query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        val items = JSONArray()
        for (c in calls.drop(q["offset"]?.toIntOrNull() ?: 0).take(q["limit"]?.toIntOrNull() ?: 30)) {
            val id = c.getLong("id")
            items.put(JSONObject(c.toString()).put("has_recording", uploads.containsKey(id) || c.has("recording")))
        }
        return JSONObject().put("items", items).put("total", calls.size).toString()
    }
}
