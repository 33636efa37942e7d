package ru.talnelia.recorder

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Запросы к серверу записей от имени подключённого телефона. */
class Api(private val prefs: Prefs) {

    class CallsPage(val items: JSONArray, val total: Int)

    fun listCalls(limit: Int, offset: Int): CallsPage {
        val o = JSONObject(String(request("GET", "${prefs.server}/api/calls?limit=$limit&offset=$offset", null)))
        return CallsPage(o.getJSONArray("items"), o.getInt("total"))
    }

    fun recordingUrl(id: Long) = "${prefs.server}/api/calls/$id/recording"

    fun uploadRecording(id: Long, bytes: ByteArray) { request("POST", recordingUrl(id), bytes) }

    /** Throws with the HTTP code on any answer other than 2xx. */
    private fun request(method: String, url: String, body: ByteArray?): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.setRequestProperty("Authorization", "Bearer ${prefs.deviceToken}")
            if (body != null) {
                c.doOutput = true
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { it.write(body) }
            }
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode}")
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }
}
