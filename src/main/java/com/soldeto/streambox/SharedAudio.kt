/*
 * Holds one ExoPlayer and the key of what it plays as process-wide state. acquire hands that
 * player out and starts AudioPlaybackService each time the key changes. setMusicQueue records
 * track ids, and skipMusic moves through them: it reads the current id from a "music:<id>" key,
 * fetches the neighbouring track's detail and swaps the media item on the same player. The
 * skippingTrack flag blocks a second skip while a request is pending. releaseAll stops the
 * service, and clearOnServiceStop releases the player and resets every field.
 */
package com.soldeto.streambox

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mantém UM player vivo para o app inteiro.
 */
object SharedAudio {
    private var activePlayer: ExoPlayer? = null
    /**
     * Empty when no player is active; music tracks use the form "music:<id>".
     */
    private var activeKey: String = ""
    private var appContext: Context? = null
    private var musicQueue: List<Long> = emptyList()
    /**
     * True only while a skip request is in flight; every callback path resets it.
     */
    private var skippingTrack = false

    fun key(): String = activeKey

    fun current(): ExoPlayer? = activePlayer

    /**
     * Ids that are missing or not above zero are skipped, and duplicates keep their first
     * position. For example, ids 3, 0, 3, 5 give [3, 5]. An empty result leaves the previous queue
     * in place.
     */
    fun setMusicQueue(items: JSONArray) {
        val ids = mutableListOf<Long>()
        for (i in 0 until items.length()) {
            val id = items.optJSONObject(i)?.optLong("id") ?: 0L
            if (id > 0L) ids.add(id)
        }
        if (ids.isNotEmpty()) musicQueue = ids.distinct()
    }

    fun skipMusic(activity: AppCompatActivity, direction: Int, result: (Boolean, String) -> Unit) {
        // A key of "music:42" yields 42; any other key ends the call with an error.
        val currentId = activeKey.takeIf { it.startsWith("music:") }?.substringAfter(':')?.toLongOrNull()
            ?: run { result(false, "Escolha uma música primeiro."); return }
        val index = musicQueue.indexOf(currentId)
        // direction is an index offset. With queue [3, 5, 7] and current 5, -1 picks 3 and +1
        // picks 7; stepping past either end gives null.
        val nextId = if (index >= 0) musicQueue.getOrNull(index + direction) else null
        if (skippingTrack || nextId == null || activePlayer == null) {
            result(false, "Não há outra faixa nesta direção.")
            return
        }
        skippingTrack = true
        Async.run(activity, {
            Api.get(activity, "/api/mobile/musics.php?action=detail&id=$nextId")
        }, { data ->
            val music: JSONObject? = data.optJSONObject("music")
            val url = music?.optString("audio_url").orEmpty()
            val id = music?.optLong("id") ?: 0L
            val player = activePlayer
            // Comparing activeKey with the key from before the request means a player switched to
            // other media meanwhile is left untouched.
            if (music != null && url.isNotBlank() && id > 0L && player != null && activeKey == "music:$currentId") {
                player.setMediaItem(MediaItem.Builder()
                    .setUri(url)
                    .setMediaId("music:$id")
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(music.optString("title")).setArtist(music.optString("artist")).build())
                    .build())
                player.prepare()
                player.playWhenReady = true
                activeKey = "music:$id"
                // A queue in the response replaces the current one only if it holds valid ids.
                music.optJSONArray("queue")?.let(::setMusicQueue)
                skippingTrack = false
                result(true, music.optString("title"))
            } else {
                skippingTrack = false
                result(false, "Faixa indisponível no momento.")
            }
        }, { skippingTrack = false; result(false, it.message ?: "Não foi possível trocar de música.") })
    }

    /** Reaproveita o player atual; com a mesma chave devolve-o sem reiniciar a reprodução. */
    fun acquire(context: Context, key: String, factory: () -> ExoPlayer): Pair<ExoPlayer, Boolean> {
        appContext = context.applicationContext
        var player = activePlayer
        // True tells the caller the same media is already loaded, so playback need not restart.
        if (player != null && activeKey == key) return player to true
        // An existing player is kept under the new key; factory runs only when none exists.
        if (player == null) player = factory()
        activeKey = key
        activePlayer = player
        val service = Intent(context.applicationContext, AudioPlaybackService::class.java)
        context.applicationContext.startService(service)
        return player to false
    }

    fun releaseAll() {
        val context = appContext
        // The service is stopped before the player is released. clearOnServiceStop on its own
        // releases without stopping the service.
        if (context != null) context.stopService(Intent(context, AudioPlaybackService::class.java))
        clearOnServiceStop()
    }

    fun clearOnServiceStop() {
        activePlayer?.release()
        activePlayer = null
        activeKey = ""
        musicQueue = emptyList()
        skippingTrack = false
    }
}
