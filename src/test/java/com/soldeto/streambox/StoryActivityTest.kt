/*
 * Opens StoryActivity with a JSON list of stories and a start index, then moves through the
 * stories with tap zones and with the timer. The assertions show that root children 2 and 3 act as
 * the back and forward tap areas, and that the first text of the root is the current title.
 */
package com.soldeto.streambox

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StoryActivityTest : AppTest() {
    /**
     * A null stories extra is allowed and is tested below.
     */
    private fun open(stories: String?, index: Int = 0) = launch<StoryActivity>(Intent(app, StoryActivity::class.java)
        .putExtra("stories", stories).putExtra("index", index)).get()

    @Test fun showsStoriesTapsMoveAndTheLastCloses() {
        val stories = JSONArray()
        listOf("Rota de Fuga" to 0, "Cidade em Chamas" to 530, "Turma do Quintal" to 0).forEachIndexed { i, (title, count) ->
            stories.put(JSONObject().put("id", i + 1).put("title", title).put("rating_avg", 4.6).put("ratings_count", count)) }
        val a = open(stories.toString(), 1)
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        fun title() = texts(root).first()
        assertEquals("Cidade em Chamas", title())
        assertTrue("530 avaliações" in screen(a))
        root.getChildAt(2).performClick()
        assertEquals("Rota de Fuga", title())
        // The story with zero ratings is expected to show the featured label instead of a count.
        assertTrue("★ Em destaque" in screen(a))
        root.getChildAt(2).performClick()
        // Going back on the first story stays on it.
        assertEquals("Rota de Fuga", title())
        root.getChildAt(3).performClick()
        assertEquals("Cidade em Chamas", title())
        click(a, "Ver detalhes")
        assertEquals(2L, nextStarted(a)!!.getLongExtra("media_id", 0))
        // After 5.5 s the story advances to the next one by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500))
        assertEquals("Turma do Quintal", title())
        assertFalse(a.isFinishing)
        root.getChildAt(3).performClick()
        // Going forward on the last story closes the activity.
        assertTrue(a.isFinishing)
    }

    @Test fun anEmptyOrMissingListCloses() {
        assertTrue(open("[]").isFinishing)
        // An empty list, or none at all, closes the activity at once, even with index 3.
        assertTrue(open(null, 3).isFinishing)
    }
}
