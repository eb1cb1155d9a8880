/*
 * Shows a three-column grid of catalog items, filtered by the type, section and category passed in
 * the launching intent, and loads them from the catalog endpoint 36 at a time. Both the scroll
 * listener and the bottom button call fetchNext, and the loading and hasMore flags keep at most
 * one request running and stop requests after the last page. Each response is appended to the
 * shared data list the adapter draws from, and the adapter is told which range was inserted.
 * Tapping an item opens DetailsActivity with that item's id.
 */
package com.soldeto.streambox

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray

class FullCatalogActivity : AppCompatActivity() {
    private val data = mutableListOf<MediaItemModel>()
    private lateinit var adapter: MediaAdapter
    private lateinit var subtitle: TextView
    private lateinit var more: TextView
    /**
     * Last page that loaded successfully; fetchNext asks for page + 1 and only advances this on
     * success, so a failed request is retried with the same page number.
     */
    private var page = 0
    private var hasMore = true
    /**
     * True while a request is in flight; it blocks both the scroll trigger and the button from
     * starting a second one.
     */
    private var loading = false
    private var type = ""
    private var section = ""
    private var categoryId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTheme.styleBars(this)
        type = intent.getStringExtra("type") ?: ""
        section = intent.getStringExtra("section") ?: ""
        categoryId = intent.getLongExtra("category_id", 0L)
        val title = intent.getStringExtra("title") ?: "Catálogo completo"
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(APP_BG) }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(12), dp(12), dp(10))
            addView(TextView(this@FullCatalogActivity).apply {
                text = "‹"; textSize = 32f; setTextColor(APP_TEXT); gravity = Gravity.CENTER
                contentDescription = "Voltar"; setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(dp(48), dp(50)))
            addView(LinearLayout(this@FullCatalogActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@FullCatalogActivity).apply { text = title; whiteTitle(23f); maxLines = 2 })
                subtitle = TextView(this@FullCatalogActivity).apply {
                    text = "Carregando conteúdos…"; setTextColor(APP_MUTED); textSize = 12f
                }
                addView(subtitle)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        val recycler = RecyclerView(this).apply {
            layoutManager = GridLayoutManager(this@FullCatalogActivity, 3)
            setPadding(dp(10), dp(8), dp(10), dp(8)); clipToPadding = false
            // Keeps the adapter in the activity field so the success callback can notify it of
            // inserted rows.
            adapter = MediaAdapter(this@FullCatalogActivity, data, false, false) {
                startActivity(Intent(this@FullCatalogActivity, DetailsActivity::class.java).putExtra("media_id", it.id))
            }.also { this@FullCatalogActivity.adapter = it }
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                    val lm = r.layoutManager as? GridLayoutManager ?: return
                    // Prefetches before the end is reached: with 36 items loaded, a downward
                    // scroll fetches once the last visible position reaches 28; upward or sideways
                    // scrolls never trigger a fetch.
                    if (dy > 0 && hasMore && !loading && lm.findLastVisibleItemPosition() >= data.size - 8) fetchNext()
                }
            })
        }
        root.addView(recycler, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        more = TextView(this).apply {
            text = "CARREGAR MAIS CONTEÚDOS  ↓"; setTextColor(APP_RED); textSize = 13f; typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; background = rounded(APP_SURFACE, 12f, this@FullCatalogActivity); setOnClickListener { fetchNext() }
        }
        root.addView(more, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)).apply { setMargins(dp(14), dp(6), dp(14), dp(12)) })
        // The first page is requested right after the layout is set, so a new screen starts
        // loading without user action.
        setContentView(AppBottomNav.wrap(this, root, -1)); fetchNext()
    }

    private fun fetchNext() {
        if (loading || !hasMore) return
        // The button is disabled and relabelled while loading, and the requested page is held in a
        // local so page is not changed until the response succeeds.
        loading = true; more.isEnabled = false; more.text = "CARREGANDO…"; val next = page + 1
        // Missing extras go into the query as empty type and section and category_id=0.
        val path = "/api/mobile/catalog.php?page=$next&limit=36&type=$type&category_id=$categoryId&section=$section"
        Async.run(this, { Api.get(this, path) }, { response ->
            if (isFinishing) return@run
            // A response without items counts as an empty page; start is taken before appending so
            // the inserted range is exact, e.g. 36 existing plus 36 new notifies rows 36 to 71.
            val arr = response.optJSONArray("items") ?: JSONArray(); val start = data.size
            for (i in 0 until arr.length()) data.add(MediaItemModel.from(arr.getJSONObject(i)))
            adapter.notifyItemRangeInserted(start, data.size - start); page = next
            // has_more defaults to false, so a response lacking it ends paging and hides the
            // button.
            hasMore = response.optBoolean("has_more", false); loading = false
            more.isEnabled = true; more.visibility = if (hasMore) View.VISIBLE else View.GONE
            more.text = "CARREGAR MAIS CONTEÚDOS  ↓"
            // Falls back to the loaded count when the response has no total, e.g. "72 de 72
            // títulos".
            subtitle.text = "${data.size} de ${response.optInt("total", data.size)} títulos"
            if (data.isEmpty()) subtitle.text = "Nenhum conteúdo disponível nesta categoria"
        }, { exception -> loading = false; more.isEnabled = true; more.text = "TENTAR NOVAMENTE"; subtitle.text = exception.message ?: "Não foi possível carregar o catálogo" })
    }
}
