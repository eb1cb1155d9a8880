/*
 * Drives MainActivity's home screen against the stub server. It checks the order of the rows and
 * the top-ten numbers, a search that drops late answers, the music queue controls, VIP channel
 * access, extras that pick a tab, and the quick menu. The screen is wide so that every card of the
 * horizontal rows is laid out and can be found. SharedAudio is released after each test because
 * the music test leaves a player running.
 */
package com.soldeto.streambox

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.soldeto.streambox.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import java.lang.management.ManagementFactory
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

// A wide screen, so every card of the horizontal rows is laid out.
@Config(qualifiers = "w2600dp-h1600dp")
class MainActivityTest : AppTest() {
    /**
     * The main looper is advanced by hand to run delayed tasks.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Waits for the radio row title, which is the last row on the home screen.
     */
    private fun home(intent: Intent = Intent(app, MainActivity::class.java)) = launch<MainActivity>(intent).get()
        .also { a -> waitUntil { findText(a.window.decorView, app.getString(R.string.home_featured_radios)) != null } }
    /**
     * Flattens the view hierarchy, including the root and views that are not shown.
     */
    private fun tree(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else emptyList()
    private inline fun <reified V : View> views(a: Activity) = tree(a.window.decorView).filterIsInstance<V>()
    /** Waits until [a] has started an activity matching [match] (the update prompt may come first). */
    private fun opens(a: Activity, match: (Intent) -> Boolean) = waitUntil { generateSequence { nextStarted(a) }.any(match) }
    /**
     * Matches a started activity by its component class name.
     */
    private fun opens(a: Activity, target: Class<*>) = opens(a) { it.component?.className == target.name }

    @After fun stopAudio() = SharedAudio.releaseAll()

    @Test fun homeShowsSeededRowsWithTopNumbers() {
        login("vera@streambox.test", "vera123")
        val a = home()
        val titles = listOf(R.string.home_featured, R.string.home_continue, R.string.home_recent_movies, R.string.home_recent_series,
            R.string.home_top10, R.string.home_recent_doramas, R.string.home_featured_channels, R.string.home_football,
            R.string.home_latest, R.string.home_featured_music, R.string.home_featured_radios).map(app::getString)
        val shown = screen(a)
        // Keeping only the lines that are row titles must give exactly the expected list, so rows
        // are both present and in order.
        assertEquals(titles, shown.lines().filter { it in titles })
        listOf("Assistir agora", "Operação Aurora", "Amor em Seul", "StreamBox Cine", "Bahia", "Noite Tropical", "Rádio Centro FM")
            .forEach { assertTrue(it, shown.contains(it)) }
        // Only rank numbers that are shown are counted, and they must read 1 to 10.
        assertEquals((1..10).map(Int::toString), views<CinemaRankNumber>(a).filter { it.isShown }.map { it.text.toString() })
        // The home screen asks for permission to post notifications.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test fun searchShowsMatchesOrNothingAndDropsLateAnswers() {
        val a = home()
        val input = views<EditText>(a).single()
        val results = views<RecyclerView>(a).first()
        input.setText("cidade")
        // Advancing the main looper 250 ms lets any delayed search task run.
        main.idleFor(Duration.ofMillis(250))
        waitUntil { "Velocidade Máxima" in texts(results) }
        // "cidade" matches two titles, one of which only contains it inside a longer word, so
        // matching is by substring.
        assertTrue(screen(a).contains("2 títulos encontrados para “cidade”") && "Cidade em Chamas" in texts(results))
        input.setText("zzz")
        main.idleFor(Duration.ofMillis(250))
        waitUntil { findText(a.window.decorView, "Nada encontrado para “zzz”.") != null }
        // When nothing matches, the results list is hidden and only the status text remains.
        assertEquals(View.GONE, results.visibility)
        val status = findText(a.window.decorView, "Nada encontrado")!!
        // Both searches share one counter, so the later call can tell that an earlier answer is
        // out of date.
        val sequence = AtomicInteger()
        fun search(q: String) = MainActivity.showSearchNow(EditText(a).apply { setText(q) }, sequence, results, a, status)
        // The older search is held by a second, locked server while the newer one is answered.
        val slow = StubServer.start().also { Session.setBaseUrl(app, it.httpBase()) }
        // Holding the slow server's state lock keeps its request thread blocked while the newer
        // search is answered.
        val old = synchronized(slow.state()) {
            // Taking a snapshot of the threads first lets the worker started by the old search be
            // picked out afterwards.
            val before = Thread.getAllStackTraces().keys
            search("cidade")
            val lock = System.identityHashCode(slow.state())
            // Waits until some thread is blocked on the state lock, which means the old request
            // has reached the slow server.
            waitUntil { ManagementFactory.getThreadMXBean().dumpAllThreads(false, false).any { it.lockInfo?.identityHashCode == lock } }
            val old = (Thread.getAllStackTraces().keys - before).single { it.name.startsWith("Thread-") }
            // Pointing back at the normal server means the newer search gets its answer at once.
            Session.setBaseUrl(app, server.httpBase())
            search("noite")
            waitUntil { status.text.toString() == "1 título encontrado para “noite”" }
            old
        }
        // Leaving the synchronized block frees the old request; once its thread ends and the
        // looper is idle, any posted result has had its chance to run.
        waitUntil { !old.isAlive }
        main.idle()
        slow.stop()
        // The status and list still show the newer search, so the late answer was dropped.
        assertEquals("1 título encontrado para “noite”", status.text.toString())
        assertEquals(1, results.adapter!!.itemCount)
    }

    @Test fun musicCardPlaysAndSkipsAlongTheQueue() {
        val a = home()
        click(a, "Noite Tropical")
        assertEquals("music:1", SharedAudio.key())
        assertEquals("Noite Tropical", SharedAudio.current()!!.mediaMetadata.title.toString())
        assertTrue(findText(a.window.decorView, "⏭")!!.isShown)
        click(a, "⏭")
        waitUntil { SharedAudio.key() == "music:2" }
        assertEquals("Estrada Azul", SharedAudio.current()!!.mediaMetadata.title.toString())
        click(a, "⏮")
        waitUntil { SharedAudio.key() == "music:1" }
        click(a, "⏮")
        // Stepping back from the first track of the queue shows a toast instead of playing.
        assertEquals("Não há outra faixa nesta direção.", lastToast())
    }

    @Test fun vipChannelAsksLoginThenHandsTheStreamOn() {
        var a = home()
        click(a, "StreamBox Cine")
        // While signed out, the VIP channel opens login.
        opens(a, LoginActivity::class.java)
        subscribe("vera@streambox.test"); login("vera@streambox.test", "vera123")
        a = home()
        click(a, "StreamBox Cine")
        // A signed-in subscriber's channel is handed to a viewing intent with the stream URL.
        opens(a) { it.action == Intent.ACTION_VIEW && it.dataString == server.httpBase() + "/media/ch2.wav" }
    }

    @Test fun tabIndexAndPrivacyExtras() {
        login("vera@streambox.test", "vera123")
        // tab_index 3 opens the dorama catalog at launch, and a later intent with tab_index 5
        // opens the account screen.
        val c = launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab_index", 3))
        opens(c.get(), DoramaCatalogActivity::class.java)
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("tab_index", 5))
        opens(c.get(), AccountActivity::class.java)
        c.newIntent(Intent(app, MainActivity::class.java).putExtra("open_privacy", true))
        // open_privacy reports that there are no new consent options.
        assertEquals("Não há novas opções de consentimento disponíveis neste momento.", lastToast())
    }

    @Test fun quickMenuOpensGames() {
        val a = home()
        click(a, "Mais")
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val games = popup.menu.getItem(0)
        assertEquals("Jogos", games.title)
        // Calls the popup's item listener directly with the first item.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(games)
        opens(a, GamesActivity::class.java)
    }
}
