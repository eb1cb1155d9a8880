/*
 * Shows a scrollable feed of news posts fetched from the server. onCreate first shows a loading
 * view, then Async.run runs the request and passes the parsed object to render. render replaces
 * the whole content view with a header and one card per post. On error a toast shows the message
 * and the activity closes.
 */
package com.soldeto.streambox

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

class NewsFeedActivity : AppCompatActivity() {
    override fun onCreate(s: Bundle?) {
        super.onCreate(s); AppTheme.styleBars(this); setContentView(loadingView(this, "Carregando novidades..."))
        // A response with no "items" array renders as an empty feed rather than failing. The
        // fallback text is used only when the exception carries no message.
        Async.run(this, { Api.get(this, "/api/mobile/news.php") }, { render(it.optJSONArray("items") ?: JSONArray()) },
            { Toast.makeText(this, it.message ?: "Mini blog indisponível.", Toast.LENGTH_LONG).show(); finish() })
    }

    private fun render(items: JSONArray) {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(30)) }
        root.addView(TextView(this).apply { text = "‹  Voltar"; textSize = 14f; setTextColor(APP_RED); isFocusable = true; setOnClickListener { finish() } }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(17) })
        root.addView(TextView(this).apply { text = "📰 Mini blog"; whiteTitle(this, 25f) })
        root.addView(TextView(this).apply { text = "Lançamentos e o que chega em breve."; muted(this, 13f) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(18) })
        // Entries that are not JSON objects are skipped by continue, so fewer cards than
        // items.length() can appear.
        for (i in 0 until items.length()) root.addView(card(items.optJSONObject(i) ?: continue), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(14) })
        if (items.length() == 0) root.addView(TextView(this).apply { text = "Nenhuma novidade publicada ainda."; muted(this, 15f); gravity = Gravity.CENTER; setPadding(0, dp(45), 0, dp(45)) })
        // Setting a new content view here drops the loading view that onCreate put up.
        setContentView(ScrollView(this).apply { setBackgroundColor(APP_BG); addView(root) })
    }

    private fun card(n: JSONObject) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(13), dp(14), dp(14)); background = rounded(APP_SURFACE_2, 12f, context)
        // Any kind other than "release", including a missing kind, gets the "Em breve" badge and
        // the plain surface colours.
        val release = n.optString("kind") == "release"
        addView(TextView(context).apply {
            text = if (release) "Lançamento" else "Em breve"; textSize = 11f; typeface = Typeface.DEFAULT_BOLD; setPadding(dp(9), dp(4), dp(9), dp(4))
            setTextColor(if (release) AppTheme.onAccent() else APP_TEXT); background = rounded(if (release) APP_RED else APP_SURFACE, 10f, context)
        }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
        val image = n.optString("image_url")
        // The 180 dp centre-cropped image is added only when image_url is non-blank, and
        // ImageLoader fills it in.
        if (image.isNotBlank()) addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; ImageLoader.load(image, this) }, LinearLayout.LayoutParams(MATCH_PARENT, dp(180)).apply { bottomMargin = dp(10) })
        addView(TextView(context).apply { text = n.optString("title"); whiteTitle(this, 18f) })
        addView(TextView(context).apply { text = n.optString("body"); muted(this, 14f) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
        addView(TextView(context).apply { text = serverDateBr(n.optString("published_at")); muted(this, 11f) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
    }
}
