/*
 * Drives LoginActivity's sign-in, registration and language picker against the stub server.
 * submit() launches a fresh screen for each attempt, so every case starts from an empty form.
 * Outcomes are read from toasts, from the latest dialog, from the next started activity, and from
 * the server's session and user records.
 */
package com.soldeto.streambox

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The Portuguese locale makes the field hints and messages match the strings this test looks for.
 */
@Config(qualifiers = "pt-rBR")
class LoginActivityTest : AppTest() {
    /**
     * A non-null name first switches the form to registration, so the second tap on "Criar conta"
     * submits the form.
     */
    private fun submit(email: String, password: String, name: String? = null): LoginActivity {
        val a = launch<LoginActivity>().get()
        if (name != null) { a.tap("Criar conta"); a.edit("Nome").setText(name) }
        a.edit("E-mail").setText(email); a.edit("Senha").setText(password)
        a.tap(if (name != null) "Criar conta" else "Entrar")
        return a
    }
    private fun dialogText() = texts(dialog().window!!.decorView).joinToString("\n")

    @Test fun signInStoresTokenAndOpensProfiles() {
        // Empty fields are rejected with a toast before any request is made.
        submit("", "")
        assertEquals("Preencha todos os campos", lastToast())
        val wrong = submit("free@streambox.test", "errada")
        waitUntil { lastToast() == "E-mail ou senha incorretos." }
        // A wrong password leaves the screen open and stores no session.
        assertFalse(wrong.isFinishing || Session.isLoggedIn(app))
        val a = submit("free@streambox.test", "free123")
        waitUntil { a.isFinishing }
        assertEquals(ProfilesActivity::class.java.name, nextStarted(a)?.component?.className)
        // The stored token must be a live session on the server.
        assertTrue(server.state().getJSONObject("sessions").has(Session.token(app)))
    }

    @Test fun screenLimitShowsDialog() {
        // Signing in first from another device id uses the account's one allowed screen, so the
        // sign-in from the app hits the limit.
        Api.post(app, "/api/mobile/login.php", JSONObject().put("email", "free@streambox.test").put("password", "free123").put("device_id", "outra-tv"))
        val a = submit("free@streambox.test", "free123")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogText().contains("Limite de telas atingido\nLimite de 1 tela(s) simultânea(s) atingido nesta conta."))
        // While the limit dialog shows, the screen stays open and no session is stored.
        assertFalse(a.isFinishing || Session.isLoggedIn(app))
    }

    @Test fun registerNeedsNameAndOneAccountPerDevice() {
        // A blank name during registration gets the same empty-fields toast.
        submit("nova@streambox.test", "nova123", "")
        assertEquals("Preencha todos os campos", lastToast())
        val first = submit("nova@streambox.test", "nova123", "Nova")
        waitUntil { first.isFinishing }
        assertEquals(ProfilesActivity::class.java.name, nextStarted(first)?.component?.className)
        val second = submit("outra@streambox.test", "outra123", "Outra")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(dialogText().startsWith("Já existe uma conta neste aparelho"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the one-account-per-device dialog takes the form back to sign-in, where the
        // name field is gone.
        waitUntil { second.edit("Nome").visibility == View.GONE }
        // The refused account was never created on the server.
        assertFalse("outra@" in server.state().getJSONArray("users").toString())
    }

    @Test fun languagePickerChangesLocale() {
        val a = launch<LoginActivity>().get()
        a.tap("🌐  Idioma")
        // Item 1 of the language list is English, and picking it sets both the app locale and the
        // stored choice.
        dialog().listView.performItemClick(null, 1, 1)
        waitUntil { !dialog().isShowing }
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals("en", AppLanguage.selected(a))
    }
}
