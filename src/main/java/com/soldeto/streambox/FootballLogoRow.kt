package com.soldeto.streambox

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

object FootballLogoRow {
    fun fromNotice(notice: JSONObject): JSONObject? = if (notice.optString("kind") == "football") notice.optJSONObject("match") else null

    /** Crest, team, score, team, crest; below it "competition • status • minute'". */
    fun create(c: Context, match: JSONObject, compact: Boolean): View {
        val px = c.dp(if (compact) 30 else 64)
        val size = if (compact) 13f else 18f
        val status = match.cleanString("status")
        val before = status.lowercase() in setOf("scheduled", "not_started", "agendado") || match.isNull("home_score") || match.isNull("away_score")
        val row = LinearLayout(c).apply { gravity = Gravity.CENTER_VERTICAL }
        fun team(side: String, end: Boolean) = TextView(c).apply {
            text = match.cleanString("${side}_team"); setTextColor(APP_TEXT); textSize = size; typeface = Typeface.DEFAULT_BOLD
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END; gravity = if (end) Gravity.END else Gravity.START
            setPadding(c.dp(8), 0, c.dp(8), 0)
        }
        row.addView(crest(c, match, "home", size), LinearLayout.LayoutParams(px, px))
        row.addView(team("home", true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        row.addView(TextView(c).apply {
            text = if (before) "x" else "${match.optInt("home_score")} x ${match.optInt("away_score")}"
            setTextColor(APP_TEXT); textSize = size + 4f; typeface = Typeface.DEFAULT_BOLD
        })
        row.addView(team("away", false), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        row.addView(crest(c, match, "away", size), LinearLayout.LayoutParams(px, px))
        val minute = match.cleanString("minute").takeIf { it != "0" && it.isNotBlank() }?.let { it.trimEnd('\'') + "'" }
        return LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(TextView(c).apply {
                text = listOfNotNull(match.cleanString("competition"), status, minute).filter { it.isNotBlank() }.joinToString(" • ")
                muted(if (compact) 11f else 14f); gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = c.dp(if (compact) 4 else 10) })
        }
    }

    private fun crest(c: Context, match: JSONObject, side: String, size: Float): View {
        val logo = match.cleanString("${side}_logo")
        if (logo.isNotBlank()) return ImageView(c).apply { scaleType = ImageView.ScaleType.FIT_CENTER; ImageLoader.load(logo, this) }
        return TextView(c).apply {
            text = match.cleanString("${side}_team").split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
            setTextColor(APP_TEXT); textSize = size; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(APP_SURFACE_2) }
        }
    }
}
