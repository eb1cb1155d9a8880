/*
 * Shows the rewards club: the user's referral code with its counts and a share button, and the
 * game-points balance with a redeem button. load shows a loading view and fetches rewards.php, and
 * render rebuilds the whole screen from that answer. A successful redeem posts to game_points.php
 * and then calls load again, so the balance shown is the server's new figure. On a load failure, a
 * 401 answer opens LoginActivity and any other failure toasts; both cases close this screen.
 */
package com.soldeto.streambox

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class RewardsActivity : AppCompatActivity() {
    override fun onCreate(s: Bundle?) { super.onCreate(s); AppTheme.styleBars(this); load() }

    private fun load() {
        setContentView(loadingView("Carregando clube..."))
        Async.run(this, { Api.get(this, "/api/mobile/rewards.php") }, { render(it) }, {
            // Only an ApiException with status 401 counts as signed out; network and other errors
            // fall through to the toast.
            if (it is ApiException && it.status == 401) startActivity(Intent(this, LoginActivity::class.java))
            else Toast.makeText(this, it.message ?: "Clube indisponível.", Toast.LENGTH_LONG).show()
            // finish runs on every failure, so the screen never stays on its loading view.
            finish()
        })
    }

    private fun render(r: JSONObject) {
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(30)) }
        page.addView(TextView(this).apply { text = "‹  Voltar"; textSize = 14f; setTextColor(APP_RED); setOnClickListener { finish() } }, lp(16))
        page.addView(TextView(this).apply { text = "Clube Minha Tela 🎁"; whiteTitle(25f) })
        page.addView(TextView(this).apply { text = "Convide amigos, ganhe dias VIP e troque pontos dos jogos por tempo VIP."; muted(13f) }, lp(20))
        // cleanString falls back to "-" when there is no code. That dash is also what the share
        // text would carry.
        val code = r.cleanString("referral_code", "-")
        page.addView(card(
            label("Seu código de convite"),
            TextView(this).apply { text = code; whiteTitle(28f); letterSpacing = .08f },
            label("👥 ${r.optInt("invited")} amigos convidados  •  ⭐ ${r.optInt("vip_days_earned")} dias VIP ganhos"),
            primaryButton("Compartilhar").apply { setOnClickListener {
                // A plain-text ACTION_SEND through a chooser lets the user pick any app that can
                // share text.
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Crie sua conta no Minha Tela com meu código de convite: $code")
                startActivity(Intent.createChooser(send, "Compartilhar código"))
            } }), lp(14))
        // A missing "points" object becomes empty, so the balance, the cost and the minutes all
        // read 0.
        val points = r.optJSONObject("points") ?: JSONObject()
        page.addView(card(
            label("Pontos dos jogos"),
            TextView(this).apply { text = "🏆 ${points.optInt("balance")} pontos"; whiteTitle(24f) },
            label("🎟️ ${points.optInt("redeem_cost")} pontos = ${points.optInt("vip_minutes")} minutos VIP"),
            primaryButton("Resgatar").apply { setOnClickListener { redeem() } }), lp(14))
        setContentView(ScrollView(this).apply { setBackgroundColor(APP_BG); addView(page) })
    }

    /**
     * The balance is not checked here: the server decides. Its refusal becomes a toast and leaves
     * the screen as it is.
     */
    private fun redeem() = Async.run(this, { Api.post(this, "/api/mobile/game_points.php", JSONObject().put("action", "redeem")) }, {
        Toast.makeText(this, "Pontos resgatados! Seu tempo VIP foi ampliado.", Toast.LENGTH_LONG).show(); load()
    }, { Toast.makeText(this, it.message ?: "Não foi possível resgatar.", Toast.LENGTH_LONG).show() })

    private fun card(vararg views: View) = LinearLayout(this).apply {
        // Every card gets the surface background, with APP_RED passed as rounded's fourth
        // argument.
        orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(15), dp(16), dp(15)); background = rounded(APP_SURFACE_2, 12f, this@RewardsActivity, APP_RED)
        // Each child is full width with 10dp below it.
        views.forEach { addView(it, lp(10)) }
    }

    private fun label(t: String) = TextView(this).apply { text = t; setTextColor(AppTheme.textOn(APP_SURFACE_2)); textSize = 14f; typeface = Typeface.DEFAULT_BOLD }

    /**
     * Full-width, wrap-height params whose bottom margin is given in dp, e.g. lp(14) puts 14dp
     * under a card.
     */
    private fun lp(bottom: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(bottom) }
}
