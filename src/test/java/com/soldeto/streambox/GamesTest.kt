/*
 * Covers the games list and the game player. The list filters by chips, keeps the sound toggle
 * across launches, and sends each card to login, plans or the player depending on sign-in and
 * access. The player closes unless the base URL is https and the slug is valid. With https it
 * loads the game page with the session token in a header, and it sends periodic reports through
 * the main looper that earn points once per claim window.
 */
package com.soldeto.streambox

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class GamesTest : AppTest() {
    /**
     * Waits for a known game title, which shows the list has loaded.
     */
    private fun games(): GamesActivity = launch<GamesActivity>().get().also { a -> waitUntil { "Corrida Neon" in screen(a) } }
    /**
     * Clicks the text and returns the class name of the activity that click started.
     */
    private fun opened(a: GamesActivity, text: String) = click(a, text).let { nextStarted(a)!!.component!!.className }

    @Test fun chipsFilterSoundPersistsAndLoggedOutCardsOpenLoginOrPlayer() {
        val a = games()
        assertTrue("🏆 Entre na sua conta para ganhar pontos jogando." in screen(a))
        click(a, "Ação")
        assertTrue("Corrida Neon" in screen(a) && "Jogo da Memória" !in screen(a))
        // While signed out, a game filtered under "Ação" opens login instead of the player.
        assertEquals(LoginActivity::class.java.name, opened(a, "Corrida Neon"))
        click(a, "Todos")
        click(a, "Jogo da Memória")
        val play = nextStarted(a)!!
        assertEquals(GamePlayerActivity::class.java.name, play.component!!.className)
        // A free game opens the player even while signed out, with the game's slug as an extra.
        assertEquals("memoria", play.getStringExtra("game_slug"))

        click(a, "🔇 Sons desligados")
        assertTrue("🔊 Sons ligados" in screen(a))
        // A new launch still shows sound on, so the choice is stored rather than held only by the
        // first activity.
        assertTrue("🔊 Sons ligados" in screen(games()))
    }

    @Test fun loggedInShowsPointsAndLockedGameOpensPlans() {
        login("free@streambox.test", "free123")
        val a = games()
        // The points line shows the account total and its progress toward a 50-point limit over 24
        // hours.
        waitUntil { "🏆 120 pontos  •  0/50 nas últimas 24h" in screen(a) }
        // A signed-in free account is sent to plans for a locked game.
        assertEquals(PlansActivity::class.java.name, opened(a, "Corrida Neon"))
    }

    private fun start(slug: String) = launch<GamePlayerActivity>(Intent(app, GamePlayerActivity::class.java)
        .putExtra("game_slug", slug).putExtra("game_title", "Jogo da Memória"))
    private fun player(slug: String) = start(slug).get()

    @Test fun badSlugOrHttpBaseCloses() {
        // The default http base closes the player; with https, a slug containing a slash is also
        // refused, while a valid slug stays open.
        assertTrue(player("memoria").isFinishing)
        Session.setBaseUrl(app, server.httpsBase())
        assertTrue(player("a/b").isFinishing)
        assertFalse(player("memoria").isFinishing)
    }

    @Test fun httpsLoadsTheGameWithTheTokenAndEarnsPointsOnce() {
        Session.setBaseUrl(app, server.httpsBase())
        login("free@streambox.test", "free123")
        val game = start("memoria"); val a = game.get()
        val web = shadowOf(a.window.decorView.all().filterIsInstance<WebView>().first())
        assertEquals(server.httpsBase() + "/games/play.php?slug=memoria", web.lastLoadedUrl)
        // The page is loaded with the session token in the X-Streambox-Token header.
        assertEquals(Session.token(app), web.lastAdditionalHttpHeaders["X-Streambox-Token"])
        waitUntil { "Rodadas: 1/10" in screen(a) }
        val session = server.state().getJSONArray("game_sessions").getJSONObject(0)
        // Moves the session's beat_ms 240,000 ms into the past on the server, then advances the
        // looper 30 s so that the next report earns points.
        session.put("beat_ms", session.getLong("beat_ms") - 240_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { lastToast() == "🎮 Você ganhou 10 pontos!" }
        assertTrue("+10 pontos!" in screen(a))
        // Resets claimed_ms and runs 60 more seconds before pausing; only one toast was ever shown
        // and the total is 120 + 10 = 130, so no second award was made.
        session.put("claimed_ms", 0)
        settled { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)); game.pause() }
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(130, server.state().getJSONArray("users").getJSONObject(1).getInt("points"))
    }
}
