/*
 * Checks that phone and Google sign-in from LoginActivity end on ProfilesActivity, with the server
 * session belonging to the user whose social_id matches the sign-in. It also checks that Google
 * sign-in stops with a toast when the server settings have no web client id. The class runs under
 * the pt-rBR locale so that the Portuguese button texts can be found.
 */
package com.soldeto.streambox

import android.content.DialogInterface
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@Config(qualifiers = "pt-rBR")
class SocialAuthTest : AppTest() {
    private fun loginScreen() = launch<LoginActivity>().get().also { a -> waitUntil { findText(a.window.decorView, "Entrar com telefone") != null } }
    /**
     * Waits until this dialog closes or another replaces it, so the next answer goes to the next
     * prompt.
     */
    private fun answer(text: String) {
        val d = dialog()
        d.window!!.decorView.all().filterIsInstance<EditText>().single().setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != d || !d.isShowing }
    }

    /** The login screen ends on ProfilesActivity with a server session for the user of [socialId]. */
    private fun reachesProfilesAs(a: LoginActivity, socialId: String) {
        waitUntil { a.isFinishing }
        assertEquals(ProfilesActivity::class.java.name, nextStarted(a)?.component?.className)
        val users = server.state().getJSONArray("users")
        val user = (0 until users.length()).map { users.getJSONObject(it) }.single { it.optString("social_id") == socialId }
        // The session token stored on the device must map on the server to that user's id.
        assertEquals(user.getLong("id"), server.state().getJSONObject("sessions").getJSONObject(Session.token(app)).getLong("user_id"))
    }

    @Test fun phoneSignInReachesProfiles() {
        val a = loginScreen()
        click(a, "Entrar com telefone")
        answer("+55 74 99999-9999")
        answer("123456")
        // The spaces and hyphen of the typed number are expected to disappear from the social id.
        reachesProfilesAs(a, "phone:+5574999999999")
    }

    @Test fun googleSignInReachesProfiles() {
        val a = loginScreen()
        click(a, "Entrar com Google")
        reachesProfilesAs(a, "google:conta.google@streambox.test")
    }

    @Test fun googleWithoutWebClientIdToasts() {
        // Clears the web client id on the server before the login screen loads its settings.
        server.state().getJSONObject("settings").getJSONObject("auth").put("web_client_id", "")
        val a = loginScreen()
        click(a, "Entrar com Google")
        assertEquals("Configure o OAuth Web Client ID no painel.", lastToast())
    }
}
