/*
 * Tests AccountActivity against StubServer. The cases are the plan card and rotating banners for a
 * subscriber and for a free user, and saving the name and changing the password with the server's
 * stored user checked afterwards. They also cover the privacy and theme buttons, and an unknown
 * token leading to login. start waits until "Minha conta" is on screen, so each case begins with
 * the account screen drawn.
 */
package com.soldeto.streambox

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AccountActivityTest : AppTest() {
    private fun start() = launch<AccountActivity>().also { c -> waitUntil { findText(c.get().window.decorView, "Minha conta") != null } }
    private fun open() = start().get()
    private fun user(id: Int) = server.state().getJSONArray("users").getJSONObject(id - 1)
    private fun assertShows(a: AccountActivity, vararg parts: String) = parts.forEach { assertTrue(it, screen(a).contains(it)) }

    @Test fun planCardAndBanners() {
        // The plan is written into the server state before login, so the account screen reads the
        // subscriber's data.
        subscribe("vera@streambox.test")
        login("vera@streambox.test", "vera123")
        val screen = start()
        var a = screen.get()
        assertShows(a, "PREMIUM ATIVO", "Premium Anual", "Válido até 31/12/2099 às 23:59", "▣  2 telas simultâneas no seu plano", "Cidade em Chamas\nO maior incêndio da década")
        click(a, "Cidade em Chamas")
        // The first banner opens details for media id 2.
        assertEquals(2L, nextStarted(a)!!.getLongExtra("media_id", 0))
        // Five seconds of the main looper's clock pass before the "Seja VIP" banner is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        click(a, "Seja VIP")
        assertEquals(PlansActivity::class.java.name, nextStarted(a)?.component?.className)
        // A closed screen's banners stop rotating.
        val caption = findText(a.window.decorView, "Seja VIP")!!
        // The caption view is kept from before destroy so its text can be read afterwards.
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("Seja VIP\nTodo o catálogo sem anúncios", caption.text.toString())
        // The same test then checks a free account, whose plan card opens PlansActivity as well.
        login("free@streambox.test", "free123")
        a = open()
        assertShows(a, "PLANO GRATUITO", "Assine para liberar todo o catálogo", "▣  1 tela simultânea no seu plano")
        click(a, "PLANO GRATUITO")
        assertEquals(PlansActivity::class.java.name, nextStarted(a)?.component?.className)
    }

    @Test fun saveDataAndChangePassword() {
        login("free@streambox.test", "free123")
        val a = open()
        // Spaces are typed around the name; the server state must hold it trimmed.
        a.edit("Nome").setText(" Fábio S. ")
        a.tap("Salvar dados")
        waitUntil { lastToast() == "Dados atualizados" }
        assertEquals("Fábio S.", user(2).getString("name"))
        a.edit("Senha atual").setText("errada"); a.edit("Nova senha").setText("nova123")
        a.tap("Alterar senha")
        waitUntil { lastToast() == "Senha atual incorreta." }
        // A rejected change keeps the typed current password, so the user can correct it.
        assertEquals("errada", a.edit("Senha atual").text.toString())
        a.edit("Senha atual").setText("free123")
        a.tap("Alterar senha")
        waitUntil { lastToast() == "Senha alterada" }
        // Concatenating the two fields gives "" only when both were cleared after success.
        assertEquals("", a.edit("Senha atual").text.toString() + a.edit("Nova senha").text)
        assertEquals("nova123", user(2).getString("password"))
    }

    @Test fun privacyAndThemeButtons() {
        login("vera@streambox.test", "vera123")
        val a = open()
        a.tap("Privacidade e anúncios")
        assertTrue(nextStarted(a)!!.getBooleanExtra("open_privacy", false))
        a.tap("Tema do app")
        val themes = dialog().listView
        assertEquals(AppTheme.userThemeModes().size, themes.adapter.count)
        // Position 1 picks the second entry of AppTheme.userThemeModes(), which must then be the
        // stored mode.
        themes.performItemClick(themes, 1, 1)
        assertEquals(AppTheme.userThemeModes()[1], AppTheme.userThemeMode(a))
        // Choosing a theme starts MainActivity.
        assertEquals(MainActivity::class.java.name, nextStarted(a)?.component?.className)
    }

    @Test fun expiredSessionOpensLogin() {
        // A token the server does not know; the screen must sign out and open login.
        Session.setToken(app, "vencido")
        val a = launch<AccountActivity>().get()
        waitUntil { a.isFinishing }
        assertFalse(Session.isLoggedIn(app))
        assertEquals(LoginActivity::class.java.name, nextStarted(a)?.component?.className)
    }
}
