/*
 * Queues file downloads and tracks them in a JSON list kept in shared preferences. enqueue records
 * a "downloading" entry first. A background thread then streams the response into a file and sets
 * the entry's status to "done" or "failed". remove deletes matching entries along with their
 * files. Every change goes through edit.
 */
package com.soldeto.streambox

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** Downloads into filesDir/downloads; the list ({id,title,format,file,status}) lives in preferences. */
object OfflineDownloads {
    private fun prefs(c: Context) = c.getSharedPreferences("streambox_downloads", Context.MODE_PRIVATE)

    fun list(c: Context) = JSONArray(prefs(c).getString("items", "[]"))

    fun enqueue(c: Context, url: String, title: String, format: String) {
        val app = c.applicationContext
        val id = UUID.randomUUID().toString()
        val file = File(File(app.filesDir, "downloads").apply { mkdirs() }, "$id.$format")
        edit(app) { it.put(JSONObject().put("id", id).put("title", title).put("format", format).put("file", file.absolutePath).put("status", "downloading")) }
        Thread {
            val ok = runCatching {
                val conn = Api.open(app, url)
                try {
                    check(conn.responseCode in 200..299) { "HTTP ${conn.responseCode}" }
                    conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
                } finally { conn.disconnect() }
            }.isSuccess
            // Any failure, including a non-2xx status rejected by check, deletes the partial file.
            if (!ok) file.delete()
            edit(app) { items -> find(items, id)?.put("status", if (ok) "done" else "failed") }
        }.start()
    }

    fun remove(c: Context, id: String) = edit(c) { items ->
        (items.length() - 1 downTo 0).filter { items.optJSONObject(it)?.optString("id") == id }
            .forEach { File(items.getJSONObject(it).optString("file")).delete(); items.remove(it) }
    }

    private fun find(items: JSONArray, id: String) = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.firstOrNull { it.optString("id") == id }

    /**
     * Synchronized on the object, so the read-change-commit of the download thread and of UI calls
     * cannot interleave and drop each other's updates.
     */
    @Synchronized
    private fun edit(c: Context, change: (JSONArray) -> Unit) {
        val items = list(c)
        change(items)
        prefs(c).edit().putString("items", items.toString()).commit()
    }
}
