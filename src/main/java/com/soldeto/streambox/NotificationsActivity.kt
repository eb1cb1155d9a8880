/*
 * Shows the user's notification feed, newest first, using the same flow as the news feed. A
 * loading view goes up, Async.run fetches in the background, then render rebuilds the screen; on
 * error a toast reports it and the activity closes. A card can open a football match screen or a
 * media details screen, depending on what the notification carries.
 */
package com.soldeto.streambox

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

class NotificationsActivity : AppCompatActivity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s); AppTheme.styleBars(this); setContentView(loadingView(this, "Carregando notificações..."))
        Async.run(this, { Api.get(this, "/api/mobile/notifications.php?mode=feed") }, { render(it.optJSONArray("items") ?: JSONArray()) },
            { Toast.makeText(this, it.message ?: "Notificações indisponíveis.", Toast.LENGTH_LONG).show(); finish() })
    }

    private fun render(items: JSONArray) {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(30)) }
        root.addView(TextView(this).apply { text = "‹  Voltar"; textSize = 14f; setTextColor(APP_RED); isFocusable = true; setOnClickListener { finish() } }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(17) })
        root.addView(TextView(this).apply { text = "Central de notificações"; whiteTitle(this, 25f) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(18) })
        // "YYYY-MM-DD HH:MM:SS" sorts correctly as text.
        val list = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.sortedByDescending { it.optString("created_at") }
        for (n in list) root.addView(card(n), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
        // The empty check uses the filtered list, so entries that are not objects do not count as
        // notifications.
        if (list.isEmpty()) root.addView(TextView(this).apply { text = "Nenhuma notificação por enquanto."; muted(this, 15f); gravity = Gravity.CENTER; setPadding(0, dp(45), 0, dp(45)) })
        setContentView(ScrollView(this).apply { setBackgroundColor(APP_BG); addView(root) })
    }

    private fun card(n: JSONObject) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(APP_SURFACE, 12f, context)
        addView(TextView(context).apply { text = n.optString("title"); whiteTitle(this, 17f) })
        addView(TextView(context).apply { text = n.optString("body"); muted(this, 14f) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(5) })
        // fromNotice yields a match object or null. When it is present, it drives both the logo
        // row and the click target below.
        val match = FootballLogoRow.fromNotice(n)
        if (match != null) addView(FootballLogoRow.create(context, match, true), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        addView(TextView(context).apply { text = serverDateBr(n.optString("created_at")); muted(this, 11f) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(7) })
        // Targets are tried in order. A match opens FootballMatchActivity with its id and the
        // whole match JSON. Otherwise a positive media_id opens DetailsActivity. Otherwise the
        // card does nothing, and a notice carrying both a match and a media_id opens the match.
        val target = when {
            match != null -> Intent(context, FootballMatchActivity::class.java).putExtra("match_id", match.optInt("id")).putExtra("match_json", match.toString())
            n.optLong("media_id") > 0 -> Intent(context, DetailsActivity::class.java).putExtra("media_id", n.optLong("media_id"))
            else -> null
        }
        // The card is focusable only when it has a target, so focus navigation skips cards that do
        // nothing.
        if (target != null) { isFocusable = true; setOnClickListener { startActivity(target) } }
    }
}
