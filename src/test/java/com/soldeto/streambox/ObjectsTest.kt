package com.soldeto.streambox

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ObjectsTest : AppTest() {
    @Test fun apiTurnsErrorsIntoApiExceptionAndSendsTheToken() {
        val anon = assertThrows(ApiException::class.java) { Api.get(app, "/api/mobile/me.php") }
        assertEquals(401, anon.status)
        assertEquals(anon.payload!!.getString("message"), anon.message)
        login("free@streambox.test", "free123")
        assertEquals("free@streambox.test", Api.get(app, "/api/mobile/me.php").getJSONObject("user").getString("email"))
        val limit = assertThrows(ApiException::class.java) {
            Api.post(app, "/api/mobile/login.php", JSONObject().put("email", "free@streambox.test").put("password", "free123").put("device_id", "other-tv"))
        }
        assertEquals(409, limit.status)
        assertEquals("screen_limit_reached", limit.payload!!.getString("error_code"))
    }

    @Test fun updateCheckOpensUpdateActivityUnlessSnoozed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateManager.check(activity)
        var started: Intent? = null
        waitUntil { nextStarted(activity)?.also { started = it } != null }
        val release = server.state().getJSONArray("releases").getJSONObject(0)
        with(started!!) {
            assertEquals(UpdateActivity::class.java.name, component!!.className)
            assertEquals(131L, getLongExtra("version_code", 0))
            for (k in listOf("version_name", "changelog", "sha256")) assertEquals(release.getString(k), getStringExtra(k))
            assertEquals(release.getLong("size_bytes"), getLongExtra("size_bytes", 0))
            assertFalse(getBooleanExtra("mandatory", true))
            assertEquals(server.httpBase() + "/files/streambox-131.apk", getStringExtra("download_url"))
        }
        UpdateManager.snooze(activity, 131)
        UpdateManager.check(activity)
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(nextStarted(activity))
    }

    @Test fun offlineDownloadsFetchAllowedBooksAndFailRefusedOnes() {
        login("free@streambox.test", "free123")
        OfflineDownloads.enqueue(app, server.httpBase() + "/api/mobile/books.php?action=file&id=1", "Contos da Serra", "pdf")
        OfflineDownloads.enqueue(app, server.httpBase() + "/api/mobile/books.php?action=file&id=2", "Guia do Streaming", "pdf")
        fun items() = OfflineDownloads.list(app).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        waitUntil { items().size == 2 && items().none { it.getString("status") == "downloading" } }
        val (free, vip) = items().sortedBy { it.getString("title") }
        assertEquals("done", free.getString("status"))
        assertTrue(File(free.getString("file")).readText(Charsets.ISO_8859_1).startsWith("%PDF"))
        assertEquals("failed", vip.getString("status"))
        assertFalse(File(vip.getString("file")).exists())
    }

    @Test fun pushShowsFilledNotificationAndHonoursCommunityOptOut() {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.setupService(StreamBoxMessagingService::class.java)
        fun push(vararg data: Pair<String, String>) =
            service.onMessageReceived(RemoteMessage.Builder("streambox@fcm.googleapis.com").setData(mapOf(*data)).build())
        push("mensagem" to "Novo episódio", "media_id" to "2")
        val n = manager.allNotifications.single()
        assertEquals("Minha Tela", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Novo episódio", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(DetailsActivity::class.java.name, open.component!!.className)
        assertEquals(2L, open.getLongExtra("media_id", 0))

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        CommunityPreferences.showSettings(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findText(dialog.window!!.decorView, "Receber notificações")!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        push("kind" to "community", "title" to "Nova mensagem", "body" to "Oi")
        assertEquals(listOf("Minha Tela"), manager.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test fun footballNoticeAloneGivesItsMatch() {
        val items = Api.get(app, "/api/mobile/notifications.php?mode=feed").getJSONArray("items")
        val notice = (0 until items.length()).map { items.getJSONObject(it) }.first { it.optString("kind") == "football" }
        assertEquals("Bahia", FootballLogoRow.fromNotice(notice)!!.getString("home_team"))
        assertNull(FootballLogoRow.fromNotice(notice.put("kind", "media")))
    }

    @Test fun moduleFlagsReadBackSavedBrandAndDefaults() {
        assertTrue(AppModuleFlags.enabled(app, "games") && AppModuleFlags.tabEnabled(app, 5) && AppModuleFlags.moreButton(app))
        assertEquals("", AppModuleFlags.navStyle(app))
        val brand = Api.get(app, "/api/mobile/brand.php")
        brand.getJSONObject("modules").put("games", false)
        AppModuleFlags.save(app, brand.put("nav_style", "blend").put("tabs", JSONArray("[0,4]")).put("more_button", false))
        assertFalse(AppModuleFlags.enabled(app, "games"))
        assertTrue(AppModuleFlags.enabled(app, "books"))
        assertEquals("blend", AppModuleFlags.navStyle(app))
        assertTrue(AppModuleFlags.tabEnabled(app, 4))
        assertFalse(AppModuleFlags.tabEnabled(app, 2))
        assertFalse(AppModuleFlags.moreButton(app))
    }
}
