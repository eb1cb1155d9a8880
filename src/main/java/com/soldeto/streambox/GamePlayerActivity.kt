/*
 * Plays a web game chosen by slug inside a restricted WebView and runs a points reward flow
 * against the game_points endpoint. onCreate rejects bad slugs and non-https base URLs, loads the
 * game page with session headers, and for logged-in users sends a start request whose session_id
 * switches on the reward logic. While the screen is resumed, rewardTicker runs every 30 seconds,
 * sending a heartbeat and then a claim; the first claim that reports earned points sets
 * pointsClaimed and ends further claims. onPause stops the ticker and sends one last claim on a
 * background thread, and onDestroy tears down the WebView. Until the start response sets
 * gameSessionId, ticks only reschedule themselves.
 */
package com.soldeto.streambox

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class GamePlayerActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var rewardStatus: TextView
    private var gameSessionId = 0L
    /**
     * Once true, neither the ticker nor onPause sends further requests.
     */
    private var pointsClaimed = false
    /**
     * True between onResume and onPause; the ticker only does work and reschedules itself while
     * this holds.
     */
    private var gameVisible = false
    private val rewardHandler = Handler(Looper.getMainLooper())
    private val rewardTicker = object : Runnable {
        override fun run() {
            // Copied into a local so the background lambda and the checks use one session id.
            val sessionId = gameSessionId
            if (gameVisible && sessionId > 0L && !pointsClaimed) {
                Async.run(this@GamePlayerActivity, {
                    Api.post(this@GamePlayerActivity, "/api/mobile/game_points.php",
                        JSONObject().put("action", "heartbeat").put("session_id", sessionId))
                    // Claim errors are swallowed and give null, so a tick where only the heartbeat
                    // succeeds shows nothing; a heartbeat error skips the claim and goes to the
                    // empty failure callback.
                    try {
                        Api.post(this@GamePlayerActivity, "/api/mobile/game_points.php",
                            JSONObject().put("action", "claim").put("session_id", sessionId))
                    } catch (_: Throwable) { null }
                }, { result ->
                    if (result != null && result.optInt("earned") > 0) {
                        pointsClaimed = true
                        val earned = result.optInt("earned")
                        rewardStatus.text = "🏆 +$earned pontos! Veja seu saldo no perfil."
                        Toast.makeText(this@GamePlayerActivity, "🎮 Você ganhou $earned pontos!", Toast.LENGTH_LONG).show()
                    }
                }, {})
            }
            // Self-rescheduling loop; clearing gameVisible and removing callbacks in onPause ends
            // it.
            if (gameVisible) rewardHandler.postDelayed(this, 30_000L)
        }
    }

    @SuppressLint("SetJavaScriptEnabled") override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val slug = intent.getStringExtra("game_slug").orEmpty()
        // The slug must start with a lowercase letter or digit followed by up to 63 of those or
        // hyphens, 1 to 64 characters in total; "snake-2" passes, while "Snake" or an empty slug
        // closes the screen before any network call.
        if (Regex("[a-z0-9][a-z0-9-]{0,63}").matches(slug).not()) {
            finish(); return
        }
        window.statusBarColor = APP_BG
        window.navigationBarColor = APP_BG
        val base = Session.baseUrl(this).trimEnd('/')
        val origin = Uri.parse(base)
        val host = origin.host.orEmpty()
        // A base URL without a host or without https closes the screen instead of loading the
        // game.
        if (host.isBlank() || origin.scheme != "https") { finish(); return }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(APP_BG) }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(6), dp(12), dp(6))
            addView(TextView(this@GamePlayerActivity).apply {
                text = "‹"; textSize = 33f; setTextColor(APP_TEXT); gravity = Gravity.CENTER
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(dp(47), dp(44)))
            addView(TextView(this@GamePlayerActivity).apply {
                text = "🎮 ${intent.getStringExtra("game_title").orEmpty()}"; whiteTitle(18f); maxLines = 1
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        web = WebView(this).apply {
            setBackgroundColor(0xFF100F22.toInt())
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.javaScriptCanOpenWindowsAutomatically = false
            settings.setSupportMultipleWindows(false)
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            settings.userAgentString = settings.userAgentString + " StreamBoxAndroid/Games"
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            // Only the game page for this slug on the configured host may load inside the WebView
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                    val uri = request?.url ?: return true
                    // Returning true blocks navigation, so only https links to /games/play.php on
                    // the configured host with this exact slug load; a link to the same page with
                    // another slug is refused.
                    return !(uri.scheme == "https" && uri.host == host && uri.path == "/games/play.php" && uri.getQueryParameter("slug") == slug)
                }
            }
        }
        root.addView(web, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        rewardStatus = TextView(this).apply {
            text = "🏆 Jogue para acumular pontos e trocar por VIP"
            textSize = 12f
            setTextColor(APP_TEXT)
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setBackgroundColor(APP_SURFACE)
        }
        root.addView(rewardStatus, LinearLayout.LayoutParams(MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        val headers = mutableMapOf("X-Requested-With" to "MinhaTelaAndroid")
        // The token header is only sent when a token is stored.
        if (Session.token(this).isNotBlank()) headers["X-Streambox-Token"] = Session.token(this)
        web.loadUrl("$base/games/play.php?slug=$slug", headers)
        if (Session.isLoggedIn(this)) {
            Async.run(this, {
                Api.post(this, "/api/mobile/game_points.php", JSONObject().put("action", "start").put("slug", slug))
            }, { response ->
                gameSessionId = response.optLong("session_id")
                val points = response.optJSONObject("points") ?: JSONObject()
                // Missing fields fall back to defaults, e.g. an empty points object shows
                // "Rodadas: 0/10" and "+10 pontos após 3 min".
                rewardStatus.text = "🎮 Rodadas: ${points.optInt("rounds_used", 0)}/${points.optInt("daily_rounds", 10)} nas últimas 24h\n🏆 +${points.optInt("points_per_game", 10)} pontos após ${points.optInt("min_minutes", 3)} min"
            }, {
                rewardStatus.text = "🏆 Pontos indisponíveis neste jogo"
            })
        } else rewardStatus.text = "🏆 Entre na sua conta para acumular pontos."
    }

    override fun onResume() {
        super.onResume()
        gameVisible = true
        // Removing any pending tick first keeps a single ticker running across repeated resumes;
        // the first tick comes 30 seconds after resume.
        rewardHandler.removeCallbacks(rewardTicker)
        rewardHandler.postDelayed(rewardTicker, 30_000L)
    }

    override fun onPause() {
        gameVisible = false
        rewardHandler.removeCallbacks(rewardTicker)
        val sessionId = gameSessionId
        // A final claim runs on a plain thread so it can go out while the screen is leaving; its
        // result and any error are ignored and pointsClaimed is not updated.
        if (sessionId > 0L && !pointsClaimed) Thread {
            try { Api.post(this, "/api/mobile/game_points.php", JSONObject().put("action", "claim").put("session_id", sessionId)) } catch (_: Throwable) {}
        }.start()
        super.onPause()
    }

    override fun onDestroy() {
        rewardHandler.removeCallbacks(rewardTicker)
        if (::web.isInitialized) {
            web.stopLoading()
            // The page is replaced with a blank one before destroy so the game stops running in
            // the WebView.
            web.loadUrl("about:blank")
            web.destroy()
        }
        super.onDestroy()
    }
}
