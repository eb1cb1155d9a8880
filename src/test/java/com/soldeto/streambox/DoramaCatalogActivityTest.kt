/*
 * Drives DoramaCatalogActivity against the stub server's catalog. It checks paging in blocks of
 * 24, re-sorting by popularity, filtering by category, the continue-watching row that resumes an
 * episode, and the arrows of the featured carousel, which wrap. Progress is read from the "n /
 * total" counter and from the card titles in grid order.
 */
package com.soldeto.streambox

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DoramaCatalogActivityTest : AppTest() {
    /**
     * The load-more label and the counter text come from resources, so the test also works in
     * other locales.
     */
    private val more get() = app.getString(R.string.dorama_load_more)
    private fun count(n: Int, total: Int) = "$n / $total " + app.getString(R.string.nav_doramas)

    /** Card titles of the grid, in order (each card follows its "N EP" badge). */
    private fun cards(a: DoramaCatalogActivity) = texts(a.window.decorView).let { t ->
        t.drop(t.indexOf(app.getString(R.string.dorama_choose))).zipWithNext().filter { it.first.endsWith(" EP") }.map { it.second } }

    @Test fun pagesSortsAndFiltersByCategory() {
        val doramas = server.state().getJSONArray("doramas")
        // Adds 25 titles (ids 4 to 28) to the three seeded ones, for 28 in total, each with one
        // episode so it can be listed.
        for (i in 4..28) doramas.put(JSONObject().put("id", i).put("title", "Extra $i").put("category_id", 2).put("total_views", i)
            .put("episodes", JSONArray().put(JSONObject().put("id", 1000 + i).put("episode_number", 1))))
        val a = launch<DoramaCatalogActivity>().get()
        // The first page holds 24 of the 28.
        waitUntil { count(24, 28) in screen(a) }
        assertEquals("Extra 28", cards(a).first())
        assertTrue("Romance" in screen(a))
        click(a, more)
        // Loading more adds the last 4, and the button goes away once all 28 are shown.
        waitUntil { count(28, 28) in screen(a) }
        assertEquals(28, cards(a).size)
        assertFalse(more in screen(a))

        // Popular sort starts over from a first page of 24 with a different lead title.
        click(a, app.getString(R.string.dorama_popular))
        waitUntil { cards(a).size == 24 && cards(a).first() == "Café da Meia-Noite" }
        click(a, "Romance")
        // The category filter leaves the two seeded romance titles.
        waitUntil { count(2, 2) in screen(a) }
        assertEquals(listOf("Amor em Seul", "Estrelas de Busan"), cards(a))
    }

    @Test fun continueRowResumesAndFeatureArrowsWrap() {
        login("vera@streambox.test", "vera123")
        val a = launch<DoramaCatalogActivity>().get()
        // This account has watch history, so the continue row appears and the carousel starts at
        // item 1 of 3.
        waitUntil { "Continuar assistindo" in screen(a) && "RECENTES  •  1 / 3" in screen(a) }
        assertTrue("Estrelas de Busan" in screen(a))
        click(a, "EP 2 • 0 min")
        val resume = nextStarted(a)!!
        assertEquals(DoramasActivity::class.java.name, resume.component!!.className)
        // The resume intent carries the dorama, the episode and 42 seconds; the "0 min" label is
        // those 42 seconds rounded down to whole minutes.
        assertEquals(listOf(2L, 202L, 42L), listOf("dorama_id", "episode_id", "resume_seconds").map { resume.getLongExtra(it, 0) })

        click(a, "‹")
        // Going back from the first item wraps to item 3, and going forward from item 3 wraps to
        // item 1.
        assertTrue("RECENTES  •  3 / 3" in screen(a) && "Amor em Seul" in screen(a))
        click(a, "›")
        assertTrue("RECENTES  •  1 / 3" in screen(a))
    }
}
