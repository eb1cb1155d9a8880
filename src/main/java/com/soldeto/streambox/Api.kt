package com.soldeto.streambox

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object Api {
    fun get(c: Context, path: String): JSONObject = send(open(c, path))

    fun post(c: Context, path: String, body: JSONObject): JSONObject {
        val conn = open(c, path, "POST")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        return send(conn)
    }

    fun postImage(c: Context, path: String, action: String, uri: Uri, fields: Map<String, String> = emptyMap()): JSONObject {
        val boundary = "streambox" + System.nanoTime()
        val conn = open(c, path, "POST")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.outputStream.use { out ->
            fun write(s: String) = out.write(s.toByteArray())
            (mapOf("action" to action) + fields).forEach { (k, v) -> write("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n") }
            write("--$boundary\r\nContent-Disposition: form-data; name=\"image\"; filename=\"image\"\r\nContent-Type: ${c.contentResolver.getType(uri) ?: "image/jpeg"}\r\n\r\n")
            c.contentResolver.openInputStream(uri)!!.use { it.copyTo(out) }
            write("\r\n--$boundary--\r\n")
        }
        return send(conn)
    }

    /** Absolute urls stay as they are; paths join Session.baseUrl. */
    internal fun url(c: Context, path: String) =
        if (path.startsWith("http")) path else Session.baseUrl(c).trimEnd('/') + "/" + path.trimStart('/')

    /** Opens a connection with the session headers (also used by OfflineDownloads). */
    internal fun open(c: Context, path: String, method: String = "GET") = (URL(url(c, path)).openConnection() as HttpURLConnection).apply {
        requestMethod = method
        doOutput = method == "POST"
        connectTimeout = 15000
        readTimeout = 30000
        Session.token(c).takeIf { it.isNotBlank() }?.let { setRequestProperty("X-Streambox-Token", it) }
        Session.profileId(c).takeIf { it > 0 }?.let { setRequestProperty("X-Profile-Id", it.toString()) }
    }

    private fun send(conn: HttpURLConnection): JSONObject = try {
        val status = conn.responseCode
        val text = (if (status in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        if (status !in 200..299) {
            val payload = runCatching { JSONObject(text) }.getOrNull()
            val fallback = "Erro HTTP $status"
            throw ApiException(status, payload?.cleanString("message", payload.cleanString("error", fallback)) ?: fallback, payload)
        }
        JSONObject(text)
    } finally {
        conn.disconnect()
    }
}
