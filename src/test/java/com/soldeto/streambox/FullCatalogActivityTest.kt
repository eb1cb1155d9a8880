/*
 * Drives FullCatalogActivity's paging and its empty state. The title counter and the load-more
 * button show how far paging has gone, and once everything has loaded the button is hidden and the
 * list adapter holds every item.
 */
package com.soldeto.streambox

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class FullCatalogActivityTest : AppTest() {
    @Test fun pagesUntilHasMoreIsFalse() {
        val media = server.state().getJSONArray("media")
        // Adds 30 free movies (ids 13 to 42) to the 12 seeded items, for 42 titles.
        for (i in 13..42) media.put(JSONObject().put("id", i).put("type", "movie").put("title", "Filme $i").put("category_id", 1).put("access_level", "free"))
        val a = launch<FullCatalogActivity>().get()
        // The first page shows 36 of the 42, and one load-more brings the other 6.
        waitUntil { "36 de 42 títulos" in screen(a) }
        click(a, "CARREGAR MAIS")
        waitUntil { "42 de 42 títulos" in screen(a) }
        assertFalse("CARREGAR MAIS" in screen(a))
        assertEquals(42, a.window.decorView.all().filterIsInstance<RecyclerView>().first().adapter!!.itemCount)
    }

    @Test fun emptyCategoryShowsItsText() {
        // Category 99 has no content, so only the empty text shows and there is no load-more
        // button.
        val a = launch<FullCatalogActivity>(Intent(app, FullCatalogActivity::class.java).putExtra("category_id", 99L)).get()
        waitUntil { "Nenhum conteúdo disponível nesta categoria" in screen(a) }
        assertFalse("CARREGAR MAIS" in screen(a))
    }
}
