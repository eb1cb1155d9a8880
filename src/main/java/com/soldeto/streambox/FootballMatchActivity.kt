package com.soldeto.streambox

import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class FootballMatchActivity : AppCompatActivity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s); AppTheme.styleBars(this)
        val match = intent.getStringExtra("match_json")?.let { JSONObject(it) } ?: JSONObject().put("id", intent.getIntExtra("match_id", 0))
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(30)) }
        root.addView(TextView(this).apply { text = "‹  Voltar"; textSize = 14f; setTextColor(APP_RED); isFocusable = true; setOnClickListener { finish() } }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(17) })
        root.addView(TextView(this).apply { text = "⚽ Detalhes da partida"; whiteTitle(this, 25f) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(18) })
        root.addView(LinearLayout(this).apply {
            setPadding(dp(20), dp(26), dp(20), dp(26)); background = rounded(APP_SURFACE, 14f, context)
            addView(FootballLogoRow.create(context, match, false), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(20) })
        val minute = cleanString(match, "minute", "0").trimEnd('\'').let { if (it == "0") "" else " • $it'" }
        for (line in listOf("Competição: " + cleanString(match, "competition", "-"),
            "Status: " + cleanString(match, "status", "-") + minute,
            "Início: " + serverDateBr(cleanString(match, "starts_at", "-"))))
            root.addView(TextView(this).apply { text = line; muted(this, 16f) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        setContentView(ScrollView(this).apply { setBackgroundColor(APP_BG); addView(root) })
    }
}
