/*
 * Checks StreamBoxMessagingService, the app's Firebase messaging service. Data messages become
 * notifications whose title and text come from the "titulo" and "mensagem" keys, with a default
 * title and empty text when those keys are missing. A token that arrives before sign-in is held
 * and reaches the server only after a successful login.
 */
package com.soldeto.streambox

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class MessagingServiceTest : AppTest() {
    /**
     * Set up lazily, so the service is created inside each test.
     */
    private val service by lazy { Robolectric.setupService(StreamBoxMessagingService::class.java) }

    @Test fun dataMessageShowsNotificationWithFallbacks() {
        service.onMessageReceived(RemoteMessage.Builder("app").setData(mapOf("titulo" to "Gol do Bahia!", "mensagem" to "Bahia 2 x 1 Vitória")).build())
        Thread.sleep(5)
        service.onMessageReceived(RemoteMessage.Builder("app").build())
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        // The message with no data still gives a notification with the default title and empty
        // text.
        assertEquals(setOf("Gol do Bahia!" to "Bahia 2 x 1 Vitória", "Minha Tela" to ""), shown.toSet())
    }

    /**
     * The Portuguese locale makes the login field hints match the ones typed into here.
     */
    @Config(qualifiers = "pt-rBR")
    @Test fun tokenFromBeforeSignInReachesServerAfterLogin() {
        service.onNewToken("fcm-token-1")
        // Before sign-in the token is not sent to the server.
        assertEquals(0, server.state().getJSONArray("push_tokens").length())
        val login = launch<LoginActivity>().get()
        login.edit("E-mail").setText("free@streambox.test"); login.edit("Senha").setText("free123")
        login.tap("Entrar")
        val tokens = server.state().getJSONArray("push_tokens")
        waitUntil { tokens.length() == 1 }
        // After login the token is stored for user 2 with device type "tv".
        assertEquals("2 fcm-token-1 tv", tokens.getJSONObject(0).run { "${getLong("user_id")} ${getString("token")} ${getString("device_type")}" })
    }
}
