/*
 * Lists subscription plans from the server and sends the user to each plan's checkout page through
 * an external view intent. onCreate shows a loading view and fetches through Async.run. render
 * then replaces that view with a header and one card per plan; on error a toast reports it and the
 * activity closes.
 */
package com.soldeto.streambox

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray

class PlansActivity : AppCompatActivity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s); AppTheme.styleBars(this)
        setContentView(loadingView("Carregando planos..."))
        Async.run(this, { Api.get(this, "/api/mobile/plans.php") }, { render(it.optJSONArray("items") ?: JSONArray()) },
            { Toast.makeText(this, it.message ?: "Planos indisponíveis.", Toast.LENGTH_LONG).show(); finish() })
    }

    private fun render(items: JSONArray) {
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(30)) }
        page.addView(TextView(this).apply { text = "‹  Voltar"; textSize = 14f; setTextColor(APP_RED); setOnClickListener { finish() } }, lp(16))
        page.addView(TextView(this).apply { text = "Planos Minha Tela"; whiteTitle(25f) })
        page.addView(TextView(this).apply { text = "Assine e libere todo o catálogo VIP, sem anúncios."; muted(13f) }, lp(20))
        for (i in 0 until items.length()) {
            val p = items.optJSONObject(i) ?: continue
            // A missing months defaults to 1. max_screens also defaults to 1 and is raised to at
            // least 1, so 0 or a negative value shows one screen, while months is not clamped.
            val months = p.optInt("months", 1); val screens = p.optInt("max_screens", 1).coerceAtLeast(1)
            val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(15), dp(16), dp(15)); background = rounded(APP_SURFACE_2, 12f, this@PlansActivity, APP_RED) }
            card.addView(TextView(this).apply { text = p.optString("name"); whiteTitle(20f) })
            card.addView(TextView(this).apply { text = p.optString("price_label"); setTextColor(APP_RED); textSize = 22f; typeface = Typeface.DEFAULT_BOLD }, lp(4))
            // Singular and plural follow the numbers: months=3 and screens=2 give "3 meses  •  2
            // telas simultâneas".
            card.addView(TextView(this).apply { text = "$months ${if (months == 1) "mês" else "meses"}  •  $screens ${if (screens == 1) "tela simultânea" else "telas simultâneas"}"; muted(13f) }, lp(12))
            card.addView(primaryButton("Assinar").apply { setOnClickListener {
                // Any exception from starting the intent, such as no app able to handle the URL,
                // becomes a toast instead of a crash.
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(p.optString("checkout_url")))) }
                catch (_: Exception) { Toast.makeText(this@PlansActivity, "Não foi possível abrir o pagamento.", Toast.LENGTH_LONG).show() }
            } })
            page.addView(card, lp(14))
        }
        if (items.length() == 0) page.addView(TextView(this).apply { text = "Nenhum plano disponível no momento."; muted(15f) })
        setContentView(ScrollView(this).apply { setBackgroundColor(APP_BG); addView(page) })
    }

    /**
     * Shared row layout params: full width, wrapped height, and the given bottom margin converted
     * to dp.
     */
    private fun lp(bottom: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(bottom) }
}
