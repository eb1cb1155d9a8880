/*
 * Drives whole activities against the test server: the VIP lock on details, dorama playback with
 * swipes and saved progress, PIN-protected profiles, rewards, downloads, notifications, plans and
 * news. Screens load asynchronously, so the open helper launches an activity and waits until a
 * given text is on screen before anything is asserted. Navigation is checked through the next
 * intent each activity started, rather than by running the target.
 */
package com.soldeto.streambox

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

class ScreensTest : AppTest() {
    /**
     * The wait bounds each test on the first content the server must deliver, not just on the
     * activity being created.
     */
    private inline fun <reified A : android.app.Activity> open(text: String, intent: Intent = Intent(app, A::class.java)) =
        launch<A>(intent).get().also { a -> waitUntil { text in screen(a) } }

    private fun details(id: Long, title: String) = open<DetailsActivity>(title, Intent(app, DetailsActivity::class.java).putExtra("media_id", id))

    @Test fun detailsShowsTitleAndLocksVipForNonSubscribers() {
        login("free@streambox.test", "free123")
        // For the free user, item 1 has no plans button and item 2 is locked.
        assertFalse("Ver planos" in screen(details(1, "Rota de Fuga")))
        val vip = details(2, "Cidade em Chamas")
        click(vip, "Ver planos")
        assertEquals(PlansActivity::class.java.name, nextStarted(vip)!!.component!!.className)
        // After subscribing and logging in as that user, the same item is expected to unlock.
        subscribe("vera@streambox.test"); login("vera@streambox.test", "vera123")
        assertFalse("Ver planos" in screen(details(2, "Cidade em Chamas")))
    }

    /**
     * Sends DOWN at y 300, a move to half of dy, a move to the full dy and then UP, all with one
     * timestamp. It then advances the looper a second so the animation can finish. A negative dy
     * swipes upward.
     */
    private fun swipe(layout: DoramasDragLayout, dy: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 300f, MotionEvent.ACTION_MOVE to 300 + dy / 2, MotionEvent.ACTION_MOVE to 300 + dy, MotionEvent.ACTION_UP to 300 + dy))
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 20f, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Gives the short_id of the first continue-watching entry, or null while the list is empty.
     */
    private fun savedEpisode() = Api.get(app, "/api/mobile/dorama_continue.php").getJSONArray("items").optJSONObject(0)?.optLong("short_id")

    @Test fun doramaResumesSwipesAndSavesProgress() {
        login("free@streambox.test", "free123")
        // The server holds the episodes until launch is done; then one task at a time, so the
        // position is read before the player reports the 2 s stub clip back.
        val c = synchronized(server.state()) { launch<DoramasActivity>(Intent(app, DoramasActivity::class.java).putExtra("dorama_id", 1L).putExtra("episode_id", 102L).putExtra("resume_seconds", 150L)) }
        val a = c.get()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 8000
        // Runs main-thread tasks one at a time, for at most 8 s, until episode 2 is shown. This
        // way the resume position is read before later tasks can move it.
        while ("EP 2 • A promessa" !in screen(a)) { check(System.currentTimeMillis() < end); if (looper.isIdle) Thread.sleep(5) else looper.runOneTask() }
        // resume_seconds 150 becomes 150 000 ms.
        assertEquals(150_000L, a.playerView.player!!.currentPosition)
        val layout = a.playerView.parent as DoramasDragLayout
        looper.idle()
        // An 80 dp swipe keeps episode 2, while the 100 dp swipe below changes it, so the
        // threshold lies between the two.
        swipe(layout, -a.dp(80).toFloat())
        assertTrue("EP 2 • A promessa" in screen(a))
        swipe(layout, -a.dp(100).toFloat())
        // Moving to episode 3 is expected to save the episode that was left (102). Pausing below
        // then saves 103.
        waitUntil { "EP 3 • Despedida" in screen(a) && !a.transitionRunning && savedEpisode() == 102L }
        c.pause()
        waitUntil { savedEpisode() == 103L }
        val catalog = open<DoramaCatalogActivity>("EP 3 • 0 min")
        assertTrue("Amor em Seul" in screen(catalog))
    }

    @Test fun pinProfileNeedsTheRightPin() {
        login("pin@streambox.test", "pin123")
        val a = open<ProfilesActivity>("Paulo")
        // Taps the profile, types into the dialog's only EditText and confirms.
        fun enter(pin: String) {
            click(a, "Paulo")
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            d.window!!.decorView.touchables.filterIsInstance<EditText>().single().setText(pin)
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // A wrong PIN shows a toast, leaves the profile id at 0 and keeps the screen open.
        enter("0000")
        waitUntil { lastToast() != null }
        assertEquals(0L, Session.profileId(app))
        assertFalse(a.isFinishing)
        // The right PIN selects profile 41, finishes the screen and starts MainActivity with
        // CLEAR_TASK.
        enter("1234")
        waitUntil { a.isFinishing }
        assertEquals(41L, Session.profileId(app))
        val main = nextStarted(a)!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test fun redeemLowersBalanceAndIsRefusedWhenShort() {
        login("free@streambox.test", "free123")
        val a = open<RewardsActivity>("120 pontos")
        click(a, "Resgatar")
        // 120 points drop to 20. The second redeem is then refused and the balance stays at 20.
        waitUntil { "🏆 20 pontos" in screen(a) }
        click(a, "Resgatar")
        waitUntil { lastToast() == "Pontos insuficientes para o resgate." }
        assertTrue("🏆 20 pontos" in screen(a))
    }

    @Test fun downloadedBookIsListedOpensAndIsRemoved() {
        login("free@streambox.test", "free123")
        OfflineDownloads.enqueue(app, server.httpBase() + "/api/mobile/books.php?action=file&id=1", "Contos da Serra", "pdf")
        waitUntil { OfflineDownloads.list(app).getJSONObject(0).getString("status") == "done" }
        val file = File(OfflineDownloads.list(app).getJSONObject(0).getString("file"))
        val a = open<DownloadsActivity>("PDF • Concluído")
        assertTrue("Contos da Serra" in screen(a))
        click(a, "Abrir")
        val view = nextStarted(a)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The book is opened through the FileProvider, and reading the content URI back must give
        // the file's exact bytes.
        assertTrue(view.data.toString().startsWith("content://com.soldeto.streambox.fileprovider/"))
        assertEquals(file.readBytes().toList(), app.contentResolver.openInputStream(view.data!!)!!.readBytes().toList())
        // Removing the book empties both the screen and the stored list, and deletes the file.
        click(a, "Remover")
        assertTrue("Nenhum download ainda" in screen(a))
        assertEquals(0, OfflineDownloads.list(app).length())
        assertFalse(file.exists())
    }

    @Test fun footballNotificationOpensTheMatch() {
        val a = open<NotificationsActivity>("Gol do Bahia!")
        val s = screen(a)
        // The football alert comes first, then the catalog item, then the blog post.
        assertTrue(s.indexOf("Gol do Bahia!") < s.indexOf("Novo no catálogo") && s.indexOf("Novo no catálogo") < s.indexOf("Mini blog"))
        click(a, "Novo no catálogo")
        assertEquals(3L, nextStarted(a)!!.getLongExtra("media_id", 0))
        click(a, "Gol do Bahia!")
        val match = nextStarted(a)!!
        assertEquals(FootballMatchActivity::class.java.name, match.component!!.className)
        // Opens the match through the very intent the notification started.
        val m = open<FootballMatchActivity>("Bahia", match)
        assertTrue(listOf("Vitória", "2 x 1", "Brasileirão").all { it in screen(m) })
    }

    @Test fun plansAndNewsShowSeededData() {
        val p = open<PlansActivity>("Trimestral")
        assertTrue("R$ 49,90" in screen(p) && "3 meses  •  2 telas simultâneas" in screen(p))
        click(p, "Assinar")
        // Subscribing opens the checkout URL for plan 1.
        assertEquals("https://pay.streambox.example/checkout?plan=1", nextStarted(p)!!.dataString)
        val n = open<NewsFeedActivity>("Velocidade Máxima chegou")
        assertTrue(listOf("Lançamento", "Em breve", "Em breve: Entre Mares 2").all { it in screen(n) })
    }
}
