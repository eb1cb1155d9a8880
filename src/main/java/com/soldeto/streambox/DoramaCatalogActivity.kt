/*
 * Builds a scrolling dorama catalog screen in code, with a "continue watching" rail, a rotating
 * banner of recent titles, sort tabs, category chips and a paged grid of cards. onCreate reads the
 * starting sort and category from the intent, builds the views, then refresh() resets paging and
 * calls loadNext, which fetches one page at a time and appends cards. A generation counter, bumped
 * on each refresh, makes responses from a replaced filter drop silently. The banner advances
 * through a main-looper Handler every 5.7 s, scheduled in onResume and onPause. Entries loaded by
 * refreshContinue are kept in continueMap so openDorama can resume a title at its saved episode
 * and second.
 */
package com.soldeto.streambox

import android.content.Intent
import android.content.res.ColorStateList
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
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONArray
import org.json.JSONObject

/** Catálogo paginado de Doramas. */
class DoramaCatalogActivity : AppCompatActivity() {
    /**
     * Every lateinit view below is assigned only in buildScreen, so any method that touches them
     * must run after it.
     */
    private lateinit var tabs: LinearLayout
    private lateinit var categories: LinearLayout
    private lateinit var continueHost: LinearLayout
    private lateinit var feature: FrameLayout
    private lateinit var featureImage: ImageView
    private lateinit var featureTitle: TextView
    private lateinit var featureSubtitle: TextView
    private lateinit var featureProgress: TextView
    private lateinit var grid: GridLayout
    private lateinit var status: TextView
    private lateinit var more: TextView

    /**
     * Holds only "recent" or "popular", because onCreate and the sort tabs assign nothing else; it
     * is sent as the sort query parameter.
     */
    private var sort = "recent"
    /**
     * Zero selects the "all" chip and is sent as category_id=0.
     */
    private var categoryId = 0L
    /**
     * Last page appended to the grid; 0 means none yet, so the next request asks for page 1.
     */
    private var page = 0
    private var hasMore = true
    /**
     * Blocks a second loadNext while a request is in flight; the "load more" tap and refresh both
     * rely on it.
     */
    private var busy = false
    /**
     * Incremented by refresh; loadNext captures it before the request and ignores any response
     * whose captured value no longer matches.
     */
    private var generation = 0
    private var featureIndex = 0
    /**
     * Keyed by dorama_id from the continue endpoint; openDorama looks up catalog items by their
     * "id" here to decide whether to resume.
     */
    private val continueMap = mutableMapOf<Long, JSONObject>()
    /**
     * Holds at most 10 recent titles, filled by loadRecentFeatures and cycled by the banner.
     */
    private val recentFeatures = mutableListOf<JSONObject>()
    /**
     * Uses the main looper so the rotation runnable can change views directly.
     */
    private val featureHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every run, so a single post keeps the banner rotating until
     * removeCallbacks stops it; with 0 or 1 features it only reschedules.
     */
    private val featureRotate = object : Runnable {
        override fun run() {
            // Wraps at the end, e.g. 3 features and index 2 gives (2 + 1) % 3 = 0.
            if (recentFeatures.size > 1) showFeatureIndex((featureIndex + 1) % recentFeatures.size)
            featureHandler.postDelayed(this, 5_700L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any value other than "popular", including a missing extra, falls back to "recent".
        sort = if (intent.getStringExtra("sort") == "popular") "popular" else "recent"
        categoryId = intent.getLongExtra("category_id", 0L)
        AppTheme.styleBars(this)
        // buildScreen must come first because refresh clears the grid and draws the tabs.
        buildScreen()
        refresh()
        // The banner is loaded on its own request, independent of the chosen sort and category.
        loadRecentFeatures()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the rail on each resume so progress saved in the player shows on return; the
        // check avoids touching the view if it was never assigned.
        if (::continueHost.isInitialized) refreshContinue()
        // Removing before posting keeps repeated resumes from stacking several rotations.
        featureHandler.removeCallbacks(featureRotate)
        featureHandler.postDelayed(featureRotate, 5_700L)
    }

    override fun onPause() {
        // Stops rotation while the screen is not in the foreground; onResume restarts it.
        featureHandler.removeCallbacks(featureRotate)
        super.onPause()
    }

    private fun text(value: String, size: Float, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size; setTextColor(APP_TEXT)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun inkOnAccent(): Int = AppTheme.onAccent()

    /**
     * Active chips use the accent background and bold text; used here for the "load more" button.
     */
    private fun chip(value: String, active: Boolean, onTap: () -> Unit) = text(value, 12.5f, active).apply {
        gravity = Gravity.CENTER
        minHeight = dp(this@DoramaCatalogActivity, 40)
        setPadding(dp(this@DoramaCatalogActivity, 12), dp(this@DoramaCatalogActivity, 8), dp(this@DoramaCatalogActivity, 12), dp(this@DoramaCatalogActivity, 8))
        setTextColor(if (active) inkOnAccent() else AppTheme.on(APP_SURFACE_2))
        background = rounded(if (active) APP_RED else APP_SURFACE_2, 5f, this@DoramaCatalogActivity)
        isClickable = true
        setOnClickListener { onTap() }
    }


    /**
     * Icon and label share one tint, and the icon is hidden from accessibility because the chip's
     * description already carries the label plus ", selecionado" when active.
     */
    private fun filterChip(value: String, icon: Int, active: Boolean, onTap: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        setPadding(dp(this@DoramaCatalogActivity,11), dp(this@DoramaCatalogActivity,7), dp(this@DoramaCatalogActivity,11), dp(this@DoramaCatalogActivity,7))
        background = rounded(if (active) APP_RED else APP_SURFACE_2, 5f, this@DoramaCatalogActivity)
        isClickable = true; isFocusable = true; contentDescription = value + if (active) ", selecionado" else ""
        val ink = if (active) inkOnAccent() else AppTheme.on(APP_SURFACE_2)
        addView(ImageView(this@DoramaCatalogActivity).apply {
            setImageResource(icon); imageTintList = ColorStateList.valueOf(ink); contentDescription = null; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(this@DoramaCatalogActivity,17), dp(this@DoramaCatalogActivity,17)).apply { rightMargin = dp(this@DoramaCatalogActivity,7) })
        addView(text(value, 12.5f, active).apply { setTextColor(ink); gravity = Gravity.CENTER_VERTICAL; maxLines = 1 }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setOnClickListener { onTap() }
    }

    /**
     * If the title has a continue entry, opens its short_id at the saved seconds; otherwise opens
     * first_episode_id at 0 seconds.
     */
    private fun openDorama(item: JSONObject) {
        val resume = continueMap[item.optLong("id")]
        startActivity(Intent(this, DoramasActivity::class.java)
            .putExtra("dorama_id", item.optLong("id"))
            .putExtra("episode_id", resume?.optLong("short_id") ?: item.optLong("first_episode_id"))
            .putExtra("resume_seconds", resume?.optLong("seconds") ?: 0L))
    }

    /**
     * Logged-out users get the rail hidden with no request. On success the map and rail are
     * rebuilt from scratch; an empty list or a failure hides the rail.
     */
    private fun refreshContinue() {
        if (!Session.isLoggedIn(this)) { continueHost.visibility = LinearLayout.GONE; return }
        Async.run(this, { Api.get(this, "/api/mobile/dorama_continue.php") }, { data ->
            continueMap.clear(); continueHost.removeAllViews()
            val items = data.optJSONArray("items") ?: JSONArray()
            if (items.length() == 0) { continueHost.visibility = LinearLayout.GONE; return@run }
            continueHost.visibility = LinearLayout.VISIBLE
            continueHost.addView(text("▶  Continuar assistindo", 20f, true), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(this@DoramaCatalogActivity, 10) })
            val rail = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
            val row = LinearLayout(this)
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: continue
                // Entries with a non-positive dorama_id are neither shown nor stored; a repeated
                // id shows two cards but the map keeps the later entry.
                val id = item.optLong("dorama_id"); if (id <= 0) continue; continueMap[id] = item
                row.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; isClickable = true; isFocusable = true
                    // Opens the stored episode and position directly, the same as openDorama does
                    // for a catalog item found in the map.
                    setOnClickListener { startActivity(Intent(this@DoramaCatalogActivity, DoramasActivity::class.java)
                        .putExtra("dorama_id", id).putExtra("episode_id", item.optLong("short_id"))
                        .putExtra("resume_seconds", item.optLong("seconds"))) }
                    // Uses thumb_url when poster_url is blank.
                    addView(ImageView(this@DoramaCatalogActivity).apply { scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true; background = rounded(APP_SURFACE_2, 5f, this@DoramaCatalogActivity); ImageLoader.load(item.optString("poster_url").ifBlank { item.optString("thumb_url") }, this) },
                        LinearLayout.LayoutParams(dp(this@DoramaCatalogActivity,138), dp(this@DoramaCatalogActivity,184)))
                    addView(text(item.optString("series_title"), 12f, true).apply { maxLines = 2 }, LinearLayout.LayoutParams(MATCH_PARENT, dp(this@DoramaCatalogActivity,38)).apply { topMargin = dp(this@DoramaCatalogActivity,5) })
                    // Minutes come from integer division, e.g. 150 seconds shows "2 min".
                    addView(text("EP " + item.optInt("episode_number") + " • " + (item.optInt("seconds")/60) + " min", 11f).apply { setTextColor(APP_RED) })
                }, LinearLayout.LayoutParams(dp(this@DoramaCatalogActivity,138), WRAP_CONTENT).apply { rightMargin = dp(this@DoramaCatalogActivity,12) })
            }
            rail.addView(row); continueHost.addView(rail)
        }, { continueHost.visibility = LinearLayout.GONE })
    }

    /**
     * The order of addView calls below fixes the vertical order of the sections inside the
     * scroller, under a fixed header.
     */
    private fun buildScreen() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(APP_BG) }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(this@DoramaCatalogActivity,17),dp(this@DoramaCatalogActivity,17),dp(this@DoramaCatalogActivity,17),dp(this@DoramaCatalogActivity,11))
            addView(text(getString(R.string.nav_doramas), 26f, true)); addView(text(getString(R.string.dorama_intro), 12f).apply { setTextColor(APP_MUTED) })
        })
        val scroller = ScrollView(this).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(this@DoramaCatalogActivity,14),0,dp(this@DoramaCatalogActivity,14),dp(this@DoramaCatalogActivity,24)) }

        // Starts hidden; only refreshContinue shows it, and only when it has items.
        continueHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = LinearLayout.GONE }
        content.addView(continueHost, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(this@DoramaCatalogActivity,15) })

        // Stays hidden until showFeature runs, so a failed or empty recent load leaves no empty
        // banner.
        feature = FrameLayout(this).apply { background = rounded(APP_SURFACE, 5f, this@DoramaCatalogActivity); clipToOutline = true; visibility = View.GONE }
        featureImage = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setBackgroundColor(APP_SURFACE_2) }
        feature.addView(featureImage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        feature.addView(View(this).apply {
            // Darkens toward the bottom so the white title and controls stay readable over any
            // poster.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x10000000, 0x44000000, 0xEE000000.toInt()))
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        feature.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(this@DoramaCatalogActivity,16),dp(this@DoramaCatalogActivity,12),dp(this@DoramaCatalogActivity,18),dp(this@DoramaCatalogActivity,18))
            addView(text("MINHA TELA  /  DORAMAS", 10f, true).apply { setTextColor(0xffffffff.toInt()); letterSpacing = .12f })
            featureTitle = text("", 25f, true).apply { setTextColor(0xffffffff.toInt()); maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END }
            featureSubtitle = text("", 12f).apply { setTextColor(0xffe6e8f0.toInt()) }
            addView(featureTitle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(this@DoramaCatalogActivity,8) })
            addView(featureSubtitle, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(this@DoramaCatalogActivity,6) })
            addView(LinearLayout(this@DoramaCatalogActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                featureProgress = text("RECENTES", 11f, true).apply { setTextColor(0xffffffff.toInt()); letterSpacing = .07f }
                addView(featureProgress, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(arrow("‹", -1), LinearLayout.LayoutParams(dp(this@DoramaCatalogActivity,38), dp(this@DoramaCatalogActivity,35)).apply { rightMargin = dp(this@DoramaCatalogActivity,6) })
                addView(arrow("›", 1), LinearLayout.LayoutParams(dp(this@DoramaCatalogActivity,38), dp(this@DoramaCatalogActivity,35)))
            }, LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT).apply { topMargin = dp(this@DoramaCatalogActivity,10) })
        }, FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.BOTTOM))
        content.addView(feature, LinearLayout.LayoutParams(MATCH_PARENT, dp(this@DoramaCatalogActivity, 242)).apply { bottomMargin = dp(this@DoramaCatalogActivity, 21) })

        content.addView(text(getString(R.string.dorama_discover), 21f, true), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(this@DoramaCatalogActivity, 11) })
        tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        content.addView(tabs, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(this@DoramaCatalogActivity, 10) })
        val categoryScroller = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        categories = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        categoryScroller.addView(categories)
        content.addView(categoryScroller, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(this@DoramaCatalogActivity, 15) })

        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(text(getString(R.string.dorama_all_titles), 18f, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(text(getString(R.string.dorama_choose), 11f).apply { setTextColor(APP_MUTED) })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(this@DoramaCatalogActivity, 12) })
        grid = GridLayout(this).apply {
            // Three columns on screens at least 600dp wide, otherwise two; appendCard reads this
            // count to size each card.
            columnCount = if (resources.configuration.screenWidthDp >= 600) 3 else 2
        }
        content.addView(grid, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        status = text("Carregando Doramas…", 13f).apply { gravity = Gravity.CENTER; setTextColor(APP_MUTED); setPadding(dp(this@DoramaCatalogActivity,9),dp(this@DoramaCatalogActivity,20),dp(this@DoramaCatalogActivity,9),dp(this@DoramaCatalogActivity,12)) }
        content.addView(status, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Hidden until loadNext reports more pages or a load error; tapping it loads the next
        // page.
        more = chip(getString(R.string.dorama_load_more), false) { loadNext() }.apply { visibility = View.GONE }
        content.addView(more, LinearLayout.LayoutParams(MATCH_PARENT, dp(this@DoramaCatalogActivity,48)).apply { bottomMargin = dp(this@DoramaCatalogActivity,18) })
        scroller.addView(content)
        root.addView(scroller, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(AppBottomNav.wrap(this, root, 3))
        // Draws the initial tabs; refresh redraws them again right after.
        drawTabs()
    }


    /**
     * Direction is -1 for previous and 1 for next and goes straight to moveFeature.
     */
    private fun arrow(value: String, direction: Int) = text(value, 21f, true).apply {
        gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt())
        background = rounded(0xc5000000.toInt(), 3f, this@DoramaCatalogActivity)
        contentDescription = if (direction < 0) "Dorama anterior" else "Próximo Dorama"
        setOnClickListener { moveFeature(direction) }
    }

    /**
     * Rebuilt from scratch so the highlighted tab follows sort; tapping the already active tab
     * does nothing.
     */
    private fun drawTabs() {
        tabs.removeAllViews()
        listOf(
            Triple("recent", getString(R.string.dorama_recent), R.drawable.ic_filter_recent),
            Triple("popular", getString(R.string.dorama_popular), R.drawable.ic_filter_trending))
            .forEach { (value, label, icon) ->
                tabs.addView(
                    filterChip(label, icon, sort == value) { if (sort != value) { sort = value; refresh() } },
                    LinearLayout.LayoutParams(0, dp(this, 42), 1f).apply { rightMargin = dp(this@DoramaCatalogActivity, 7) })
            }
    }

    /**
     * The "all" chip with id 0 always comes first; categories without a name are labeled
     * "Categoria", and one without an id gets 0 and so behaves like "all".
     */
    private fun drawCategories(array: JSONArray) {
        categories.removeAllViews(); addCategory(0, getString(R.string.dorama_all))
        for (i in 0 until array.length()) array.optJSONObject(i)?.let {
            addCategory(it.optLong("id"), it.optString("name", "Categoria"))
        }
    }

    /**
     * The chip is active when its id equals categoryId; choosing a different one resets the grid
     * through refresh.
     */
    private fun addCategory(id: Long, label: String) {
        categories.addView(filterChip(label, if (id == 0L) R.drawable.ic_filter_grid else R.drawable.ic_filter_category, categoryId == id) {
            if (categoryId != id) { categoryId = id; refresh() }
        }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(this, 39)).apply { rightMargin = dp(this@DoramaCatalogActivity, 7) })
    }

    /**
     * Clearing busy lets the new first page start even while an older request is still running;
     * that request's result is then dropped by the generation check.
     */
    private fun refresh() {
        generation++; page = 0; hasMore = true; busy = false; grid.removeAllViews()
        drawTabs(); loadNext()
    }

    /**
     * Fills the banner from one item and points its tap at openDorama, so the banner also resumes
     * titles found in continueMap.
     */
    private fun showFeature(item: JSONObject) {
        feature.visibility = View.VISIBLE
        featureTitle.text = item.optString("title", "Dorama")
        featureSubtitle.text = getString(R.string.dorama_meta, item.optInt("episode_count"), item.optLong("total_views"))
        ImageLoader.load(item.optString("poster_url"), featureImage)
        // Shows a 1-based position, e.g. index 0 of 10 features reads "1 / 10".
        featureProgress.text = "RECENTES  •  ${featureIndex + 1} / ${recentFeatures.size}"
        feature.contentDescription = "Assistir ${item.optString("title")}"
        feature.setOnClickListener { openDorama(item) }
    }

    /**
     * Accepts any index and wraps it into range, e.g. -1 with 5 features gives ((-1 % 5) + 5) % 5
     * = 4.
     */
    private fun showFeatureIndex(index: Int) {
        if (recentFeatures.isEmpty()) return
        featureIndex = ((index % recentFeatures.size) + recentFeatures.size) % recentFeatures.size
        // Cancelling first makes fast taps restart the fade from 0.45 instead of stacking
        // animations.
        featureImage.animate().cancel()
        featureImage.alpha = .45f
        showFeature(recentFeatures[featureIndex])
        featureImage.animate().alpha(1f).setDuration(360).start()
    }

    /**
     * Restarting the timer after a manual move gives the new title a full 5.7 s before
     * auto-rotation.
     */
    private fun moveFeature(step: Int) {
        if (recentFeatures.size <= 1) return
        showFeatureIndex(featureIndex + step)
        featureHandler.removeCallbacks(featureRotate)
        featureHandler.postDelayed(featureRotate, 5_700L)
    }

    /**
     * Always asks for the first 10 recent titles in all categories, regardless of the grid's
     * filters.
     */
    private fun loadRecentFeatures() {
        Async.run(this, {
            Api.get(this, "/api/mobile/dorama_catalog.php?sort=recent&category_id=0&" +
                "page=1&limit=10")
        }, { data ->
            if (isFinishing || isDestroyed) return@run
            // A missing items array is treated as empty, which leaves the banner hidden.
            val items = data.optJSONArray("items") ?: JSONArray()
            recentFeatures.clear()
            // Caps the banner at 10 even if the server returns more.
            for (index in 0 until minOf(10, items.length())) {
                items.optJSONObject(index)?.let(recentFeatures::add)
            }
            if (recentFeatures.isNotEmpty()) showFeatureIndex(0)
        }, { /* catálogo continua abaixo mesmo sem a seção destaque */ })
    }

    private fun loadNext() {
        // Ignores calls while a load is running or after the last page.
        if (busy || !hasMore) return
        busy = true
        // Captured before the request so the callbacks can tell whether refresh ran in the
        // meantime.
        val currentGeneration = generation
        val nextPage = page + 1
        status.text = getString(R.string.dorama_loading)
        more.visibility = View.GONE
        Async.run(this, {
            Api.get(this, "/api/mobile/dorama_catalog.php?sort=$sort&category_id=$categoryId&page=$nextPage&limit=24")
        }, { data ->
            if (currentGeneration != generation) return@run
            busy = false
            // Categories are redrawn only from first-page responses, so each refresh reloads them
            // for the current filters.
            if (nextPage == 1) drawCategories(data.optJSONArray("categories") ?: JSONArray())
            val items = data.optJSONArray("items") ?: JSONArray()
            // Array slots that are not objects are skipped.
            for (index in 0 until items.length()) items.optJSONObject(index)?.let(::appendCard)
            // A missing has_more counts as false, which hides "load more".
            page = nextPage; hasMore = data.optBoolean("has_more", false)
            more.visibility = if (hasMore) View.VISIBLE else View.GONE
            // Once total is non-zero, this shows cards loaded against the server total, for
            // example "24 / 57". If total is missing, the count falls back to the number of cards
            // shown, and the empty text shows only when there are none.
            status.text = when {
                data.optInt("total", grid.childCount) == 0 -> getString(R.string.dorama_empty)
                else -> "${grid.childCount} / ${data.optInt("total", grid.childCount)} ${getString(R.string.nav_doramas)}"
            }
        }, { error ->
            if (currentGeneration != generation) return@run
            // page and hasMore stay unchanged, so the visible "load more" button retries the same
            // page.
            busy = false; status.text = error.message ?: "Não foi possível carregar o catálogo."
            more.visibility = View.VISIBLE
        })
    }

    /**
     * Computes card width from the full display width rather than the grid's measured width.
     */
    private fun appendCard(item: JSONObject) {
        val columns = grid.columnCount
        // Subtracts 41dp of side space and a 10dp gap per column boundary, e.g. at density 1 with
        // 400px and 2 columns, (400 - 41 - 10) / 2 = 174px.
        val width = (resources.displayMetrics.widthPixels - dp(this, 41) - (columns - 1) * dp(this, 10)) / columns
        // Poster is 1.34 times the width, e.g. 174px wide gives a 233px poster.
        val posterHeight = (width * 1.34).toInt()
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(this@DoramaCatalogActivity,4),dp(this@DoramaCatalogActivity,4),dp(this@DoramaCatalogActivity,4),dp(this@DoramaCatalogActivity,11))
            background = rounded(APP_SURFACE, 15f, this@DoramaCatalogActivity, APP_SURFACE_2)
            isClickable = true; isFocusable = true
            // Spoken label combines the title and its episode count.
            contentDescription = item.optString("title") + " • " + getString(R.string.dorama_episode_count, item.optInt("episode_count"))
            setOnClickListener { openDorama(item) }
        }
        val poster = FrameLayout(this)
        val image = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = rounded(APP_SURFACE_2, 12f, this@DoramaCatalogActivity); clipToOutline = true }
        poster.addView(image, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        ImageLoader.load(item.optString("poster_url"), image)
        // Episode badge sits in the poster's bottom end corner, 7dp from both edges.
        poster.addView(text(item.optInt("episode_count").toString() + " EP", 11f, true).apply {
            gravity = Gravity.CENTER; setTextColor(0xffffffff.toInt()); setPadding(dp(this@DoramaCatalogActivity,9),dp(this@DoramaCatalogActivity,5),dp(this@DoramaCatalogActivity,9),dp(this@DoramaCatalogActivity,5))
            background = rounded(0xd9000000.toInt(), 10f, this@DoramaCatalogActivity)
        }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.BOTTOM).apply { setMargins(0,0,dp(this@DoramaCatalogActivity,7),dp(this@DoramaCatalogActivity,7)) })
        card.addView(poster, LinearLayout.LayoutParams(MATCH_PARENT, posterHeight))
        card.addView(text(item.optString("title", "Dorama"), 14f, true).apply {
            maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
            setPadding(dp(this@DoramaCatalogActivity,5),dp(this@DoramaCatalogActivity,8),dp(this@DoramaCatalogActivity,5),dp(this@DoramaCatalogActivity,2))
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(this, 51)))
        card.addView(text(item.optString("category_name", "Sem categoria"), 11f).apply { setTextColor(APP_MUTED); maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END; setPadding(dp(this@DoramaCatalogActivity,5),0,dp(this@DoramaCatalogActivity,5),dp(this@DoramaCatalogActivity,3)) })
        card.addView(text("▶ " + getString(R.string.dorama_view_count, item.optLong("total_views")), 11f, true).apply { setTextColor(AppTheme.accentOnBackground()); setPadding(dp(this@DoramaCatalogActivity,5),0,dp(this@DoramaCatalogActivity,5),dp(this@DoramaCatalogActivity,3)) })
        // Fixed width from above with 9dp right and 12dp bottom margins; GridLayout fills cells in
        // order, so cards appear in the order pages arrive.
        grid.addView(card, GridLayout.LayoutParams().apply { this.width = width; height = GridLayout.LayoutParams.WRAP_CONTENT; setMargins(0,0,dp(this@DoramaCatalogActivity,9),dp(this@DoramaCatalogActivity,12)) })
    }
}
