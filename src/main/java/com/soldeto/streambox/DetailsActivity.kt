package com.soldeto.streambox

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class DetailsActivity : AppCompatActivity() {
    override fun onCreate(s: Bundle?) { super.onCreate(s); AppTheme.styleBars(this); load() }

    private fun load() {
        setContentView(loadingView("Carregando detalhes..."))
        val id = intent.getLongExtra("media_id", 0)
        Async.run(this, {
            val m = Api.get(this, "/api/mobile/media.php?id=$id").optJSONObject("media") ?: JSONObject()
            // Locked: a VIP title and no active subscription (logged out counts as none).
            m to (m.optString("access_level") == "vip" && !(Session.isLoggedIn(this) &&
                runCatching { Api.get(this, "/api/mobile/me.php").optJSONObject("subscription")?.optString("status") == "active" }.getOrDefault(false)))
        }, { (m, locked) -> render(m, locked) }, { Toast.makeText(this, it.message ?: "Título indisponível.", Toast.LENGTH_LONG).show(); finish() })
    }

    private fun render(m: JSONObject, locked: Boolean) {
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(30)) }
        page.addView(TextView(this).apply { text = "‹  Voltar"; textSize = 14f; setTextColor(APP_RED); setOnClickListener { finish() } }, lp(16))
        val row = LinearLayout(this)
        row.addView(ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = rounded(APP_SURFACE_2, 8f, this@DetailsActivity); clipToOutline = true; ImageLoader.load(m.optString("poster_url"), this) },
            LinearLayout.LayoutParams(dp(160), dp(236)).apply { rightMargin = dp(20) })
        val info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        info.addView(TextView(this).apply { text = m.optString("title"); whiteTitle(26f) }, lp(6))
        info.addView(TextView(this).apply { text = listOf(m.cleanString("year"), m.cleanString("category")).filter { it.isNotBlank() }.joinToString("  •  "); muted(14f) }, lp(10))
        val chips = LinearLayout(this)
        val age = m.cleanString("age_rating", "L"); val vip = m.optString("access_level") == "vip"
        chips.addView(chip(age, ratingColor(age)))
        chips.addView(chip(if (vip) "VIP" else "GRÁTIS", if (vip) APP_RED else APP_SURFACE_2))
        info.addView(chips, lp(10))
        val count = m.optInt("ratings_count")
        info.addView(TextView(this).apply { text = if (count > 0) "★ %.1f  •  %d avaliações".format(m.optDouble("rating_avg", 0.0), count) else "★ Sem avaliações"; setTextColor(0xFFFFD36A.toInt()); textSize = 14f; typeface = Typeface.DEFAULT_BOLD }, lp(12))
        info.addView(TextView(this).apply { text = m.cleanString("description", "Sem descrição."); setTextColor(APP_TEXT); textSize = 15f }, lp(16))
        if (locked) info.addView(primaryButton("🔒 Conteúdo VIP • Ver planos").apply { setOnClickListener { startActivity(Intent(this@DetailsActivity, PlansActivity::class.java)) } }, lp(0))
        row.addView(info, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        page.addView(row)
        setContentView(ScrollView(this).apply { setBackgroundColor(APP_BG); addView(page) })
    }

    private fun chip(label: String, color: Int) = TextView(this).apply {
        text = label; setTextColor(AppTheme.on(color)); textSize = 12f; typeface = Typeface.DEFAULT_BOLD
        setPadding(dp(9), dp(4), dp(9), dp(4)); background = rounded(color, 5f, this@DetailsActivity)
    }.also { it.layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { rightMargin = dp(8) } }

    private fun lp(bottom: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(bottom) }
}
