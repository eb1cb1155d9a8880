/*
 * Shows a full-screen, self-advancing slideshow of story items that arrive as a JSON array string
 * extra, starting at a clamped index extra. onCreate parses the extras, build assembles the whole
 * view tree in code, and show fills in the poster, title and rating line for one item, redraws the
 * progress bars and schedules next after 5.5 seconds. Tap zones on the left and right halves call
 * previous and next, and next closes the activity after the last item. The shared handler and
 * nextTask are cleared on every show and on destroy, so only one advance is pending at a time.
 */
package com.soldeto.streambox

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONArray
import org.json.JSONObject

class StoryActivity : AppCompatActivity() {
    private lateinit var root: FrameLayout
    private lateinit var image: ImageView
    private lateinit var bars: LinearLayout
    private lateinit var title: TextView
    private lateinit var meta: TextView
    private val handler = Handler(Looper.getMainLooper())
    private var stories = JSONArray()
    private var index = 0
    private val nextTask = Runnable { next() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        // A missing or malformed JSON extra yields an empty array instead of a crash, and the
        // empty check below then finishes the activity.
        stories = try { JSONArray(intent.getStringExtra("stories") ?: "[]") } catch (_: Throwable) { JSONArray() }
        // With an empty array the upper bound is coerced to 0 so coerceIn still gets a valid
        // range; for example, index 7 with 3 stories becomes 2.
        index = intent.getIntExtra("index", 0).coerceIn(0, (stories.length() - 1).coerceAtLeast(0))
        if (stories.length() == 0) { finish(); return }
        build(); show(index)
    }

    /**
     * Removes the pending auto-advance so next cannot run after the activity is destroyed.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy() }

    private fun build() {
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        image = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(Color.BLACK) }
        root.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The overlay goes from slightly dark to clear to dark, which keeps the top bars and
        // bottom text readable over any poster.
        root.addView(View(this).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x44000000, Color.TRANSPARENT, 0xDD000000.toInt())) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // This is an invisible left-half tap zone, and its width is half the screen width as
        // measured once at build time.
        root.addView(View(this).apply { setOnClickListener { previous() } }, FrameLayout.LayoutParams(0, MATCH_PARENT).apply { width = resources.displayMetrics.widthPixels / 2 })
        // The two tap zones are added before the bars, back button and info panel, so those later
        // views sit above them and receive their own taps.
        root.addView(View(this).apply { setOnClickListener { next() } }, FrameLayout.LayoutParams(0, MATCH_PARENT, Gravity.END).apply { width = resources.displayMetrics.widthPixels / 2 })
        bars = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(dp(this@StoryActivity, 10), dp(this@StoryActivity, 10), dp(this@StoryActivity, 10), 0) }
        root.addView(bars, FrameLayout.LayoutParams(MATCH_PARENT, dp(this, 20), Gravity.TOP))
        root.addView(ImageView(this).apply { setImageResource(R.drawable.ic_back); setColorFilter(Color.WHITE); setPadding(dp(this@StoryActivity, 11), dp(this@StoryActivity, 11), dp(this@StoryActivity, 11), dp(this@StoryActivity, 11)); background = rounded(0x77000000, 24f, this@StoryActivity); contentDescription = "Voltar"; setOnClickListener { finish() } }, FrameLayout.LayoutParams(dp(this, 48), dp(this, 48), Gravity.TOP or Gravity.START).apply { setMargins(dp(this@StoryActivity, 12), dp(this@StoryActivity, 28), 0, 0) })
        val info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(this@StoryActivity, 20), dp(this@StoryActivity, 18), dp(this@StoryActivity, 20), dp(this@StoryActivity, 28)) }
        title = TextView(this).apply { setTextColor(Color.WHITE); textSize = 28f; typeface = Typeface.DEFAULT_BOLD; maxLines = 2 }
        meta = TextView(this).apply { setTextColor(0xFFFFD36A.toInt()); textSize = 13f; typeface = Typeface.DEFAULT_BOLD }
        info.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(this@StoryActivity, 7) })
        info.addView(meta, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(this@StoryActivity, 14) })
        // Opens details for whichever story is showing at tap time, and optLong gives 0 when the
        // id is missing.
        info.addView(primaryButton(this, "Ver detalhes").apply { setOnClickListener { current()?.let { startActivity(Intent(this@StoryActivity, DetailsActivity::class.java).putExtra("media_id", it.optLong("id"))) } } }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        root.addView(info, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
    }

    /**
     * Returns null when the index is out of range or when the entry is not a JSON object.
     */
    private fun current(): JSONObject? = if (index in 0 until stories.length()) stories.optJSONObject(index) else null
    private fun show(newIndex: Int) {
        // Manual taps go through here too, so the 5.5 second timer restarts instead of stacking
        // callbacks.
        handler.removeCallbacks(nextTask)
        if (stories.length() == 0) return
        // Wraps the index modulo the count; for example, -1 with 3 stories gives 2.
        index = (newIndex + stories.length()) % stories.length()
        val item = current() ?: return
        // Uses the poster URL when present and falls back to the backdrop when the poster is
        // blank.
        ImageLoader.load(item.optString("poster_url").ifBlank { item.optString("backdrop_url") }, image)
        title.text = item.optString("title", "Minha Tela")
        val avg = item.optDouble("rating_avg", 0.0); val count = item.optInt("ratings_count", 0)
        // The rating line appears only when count is above 0; for example, avg 4.26 and count 12
        // show one decimal and 12, while count 0 shows the featured label whatever avg is.
        meta.text = if (count > 0) "★ %.1f  •  %d avaliações".format(avg, count) else "★ Em destaque"
        drawBars(); handler.postDelayed(nextTask, 5500)
    }
    private fun drawBars() {
        bars.removeAllViews()
        // Draws one equal-weight segment per story, with segments up to and including the current
        // index in white and the rest in grey.
        repeat(stories.length()) { i ->
            bars.addView(View(this).apply { background = rounded(if (i <= index) Color.WHITE else 0x668A8A8A, 2f, this@StoryActivity) }, LinearLayout.LayoutParams(0, dp(this, 3), 1f).apply { setMargins(dp(this@StoryActivity, 2), 0, dp(this@StoryActivity, 2), 0) })
        }
    }
    /**
     * On the last item the activity closes instead of wrapping to the first.
     */
    private fun next() { if (index >= stories.length() - 1) finish() else show(index + 1) }
    /**
     * On the first item this re-shows item 0, which only restarts its timer.
     */
    private fun previous() { show(if (index <= 0) 0 else index - 1) }
}
