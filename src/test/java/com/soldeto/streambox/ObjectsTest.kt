/*
 * Tests the app's singletons against the test server: the error mapping and token sending of Api,
 * the OfflineDownloads queue, and the push service together with the community opt-out. Calls that
 * need a user come after login, which sets the session that Api sends. Downloads run in the
 * background, so the tests poll the stored list until no entry is still "downloading".
 */
package com.soldeto.streambox

import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ObjectsTest : AppTest() {
    @Test fun apiTurnsErrorsIntoApiExceptionAndSendsTheToken() {
        // Without a session the server answers 401. The ApiException carries that status and the
        // parsed body, and the body's message is reused as the exception message.
        val anon = assertThrows(ApiException::class.java) { Api.get(app, "/api/mobile/me.php") }
        assertEquals(401, anon.status)
        assertEquals(anon.payload!!.getString("message"), anon.message)
        login("free@streambox.test", "free123")
        assertEquals("free@streambox.test", Api.get(app, "/api/mobile/me.php").getJSONObject("user").getString("email"))
    }

    @Test fun offlineDownloadsFetchAllowedBooksAndFailRefusedOnes() {
        login("free@streambox.test", "free123")
        OfflineDownloads.enqueue(app, server.httpBase() + "/api/mobile/books.php?action=file&id=1", "Contos da Serra", "pdf")
        OfflineDownloads.enqueue(app, server.httpBase() + "/api/mobile/books.php?action=file&id=2", "Guia do Streaming", "pdf")
        fun items() = OfflineDownloads.list(app).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // enqueue returns before fetching, so the test polls until both entries are listed and
        // none is still downloading.
        waitUntil { items().size == 2 && items().none { it.getString("status") == "downloading" } }
        // Sorting by title puts "Contos da Serra" (id 1) before "Guia do Streaming" (id 2), which
        // fixes the order of the destructuring.
        val (free, vip) = items().sortedBy { it.getString("title") }
        assertEquals("done", free.getString("status"))
        // ISO_8859_1 maps each byte to one char, so the binary PDF header compares without any
        // decoding errors.
        assertTrue(File(free.getString("file")).readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        assertEquals("failed", vip.getString("status"))
        // A refused download is expected to leave no file behind.
        assertFalse(File(vip.getString("file")).exists())
    }

    @Test fun pushOpensItsMediaAndHonoursCommunityOptOut() {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.setupService(StreamBoxMessagingService::class.java)
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage.Builder("streambox@fcm.googleapis.com").setData(mapOf(*data)).build())
        push("title" to "Novo episódio", "media_id" to "2")
        // Reads the intent wrapped in the notification's PendingIntent.
        val open = shadowOf(manager.allNotifications.single().contentIntent).savedIntent
        assertEquals(DetailsActivity::class.java.name, open.component!!.className)
        assertEquals(2L, open.getLongExtra("media_id", 0))

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        CommunityPreferences.showSettings(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Switches the notification option off and confirms. Idling the looper then lets the saved
        // preference take effect before the next push.
        findText(dialog.window!!.decorView, "Receber notificações")!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        push("kind" to "community", "title" to "Nova mensagem", "body" to "Oi")
        // After the opt-out the community push posts nothing, so only the first notification
        // remains.
        assertEquals(listOf("Novo episódio"), manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }
}
