package com.soldeto.streambox

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import org.json.JSONArray
import org.json.JSONObject

class DoramasActivity : AppCompatActivity() {
    lateinit var playerView: PlayerView
    var transitionRunning = false
    private var player: ExoPlayer? = null
    private lateinit var overlay: TextView
    private var episodes = JSONArray()
    private var index = 0
    private val doramaId by lazy { intent.getLongExtra("dorama_id", 0) }

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        window.statusBarColor = Color.BLACK; window.navigationBarColor = Color.BLACK
        setContentView(loadingView("Carregando episódios..."))
        Async.run(this, { Api.get(this, "/api/mobile/dorama_episodes.php?dorama_id=$doramaId") }, { j ->
            episodes = j.optJSONArray("items") ?: JSONArray()
            if (episodes.length() == 0) { Toast.makeText(this, "Nenhum episódio disponível.", Toast.LENGTH_LONG).show(); finish(); return@run }
            val wanted = intent.getLongExtra("episode_id", 0)
            index = (0 until episodes.length()).firstOrNull { episodes.optJSONObject(it)?.optLong("id") == wanted } ?: 0
            build(); play(intent.getLongExtra("resume_seconds", 0) * 1000)
        }, { Toast.makeText(this, it.message ?: "Episódios indisponíveis.", Toast.LENGTH_LONG).show(); finish() })
    }

    private fun build() {
        val root = DoramasDragLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val exo = ExoPlayer.Builder(this).build().also { player = it }
        playerView = PlayerView(this).also { it.player = exo }
        root.addView(playerView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        overlay = TextView(this).apply { setTextColor(Color.WHITE); textSize = 17f; typeface = Typeface.DEFAULT_BOLD; setPadding(dp(12), dp(7), dp(12), dp(7)); background = rounded(0x99000000.toInt(), 8f, this@DoramasActivity) }
        root.addView(overlay, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.START).apply { setMargins(dp(18), dp(18), dp(18), 0) })
        setContentView(root)
    }

    private fun play(startMs: Long) {
        val ep = episodes.optJSONObject(index) ?: JSONObject()
        overlay.text = "EP ${ep.optInt("episode_number", index + 1)} • ${ep.optString("title")}"
        player?.run { setMediaItem(MediaItem.fromUri(ep.optString("video_url")), startMs); prepare(); playWhenReady = true }
    }

    /**
     * Slides the player out and the next (+1) or previous (-1) episode in; past either end it springs back.
     */
    fun step(direction: Int) {
        val target = index + direction
        if (target !in 0 until episodes.length()) {
            playerView.animate().translationY(0f).setDuration(160).start()
            Toast.makeText(this, if (direction > 0) "Este é o último episódio." else "Este é o primeiro episódio.", Toast.LENGTH_SHORT).show()
            return
        }
        saveProgress(); transitionRunning = true
        val h = playerView.height.toFloat()
        playerView.animate().translationY(-direction * h).setDuration(180).withEndAction {
            index = target; play(0); playerView.translationY = direction * h
            playerView.animate().translationY(0f).setDuration(220).withEndAction { transitionRunning = false }.start()
        }.start()
    }

    private fun saveProgress() {
        val p = player ?: return
        val ep = episodes.optJSONObject(index) ?: return
        if (!Session.isLoggedIn(this)) return
        val body = JSONObject().put("dorama_id", doramaId).put("short_id", ep.optLong("id")).put("seconds", p.currentPosition / 1000)
        Async.run(this, { Api.post(this, "/api/mobile/dorama_continue.php", body) }, {}, {})
    }

    override fun onPause() { saveProgress(); player?.pause(); super.onPause() }

    override fun onDestroy() { player?.release(); player = null; super.onDestroy() }
}
