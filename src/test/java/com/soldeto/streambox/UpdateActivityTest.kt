/*
 * Takes the update offer that UpdateManager.check starts from a bare activity and launches
 * UpdateActivity with it. Before launching, some tests change extras to force a SHA-256 mismatch
 * or a mandatory update. The tests cover the download, the installer intent through the
 * FileProvider, the error path with its snooze, and that a mandatory update cannot be dismissed.
 */
package com.soldeto.streambox

import android.app.Activity
import android.content.Intent
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UpdateActivityTest : AppTest() {
    /** The update offer as the app makes it at start (UpdateManager.check from app_update.php), or null. */
    private fun offer(wait: Boolean = true): Intent? {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without waiting, the check runs until settled and gives whatever was started, so null
        // means no offer was made. This is used to see the snooze.
        if (!wait) { settled { UpdateManager.check(host) }; return nextStarted(host) }
        UpdateManager.check(host)
        var next: Intent? = null
        waitUntil { nextStarted(host)?.also { next = it } != null }
        return next
    }

    @Test fun downloadsAndAsksInstallerThroughFileProvider() {
        // Allows package installs, so the activity goes on to send the installer intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val a = launch<UpdateActivity>(offer()!!).get()
        assertTrue(screen(a).contains("5.14.76-TV  →  5.14.77-TV\nO que mudou\nCorreções de estabilidade e novo player."))
        a.tap("Baixar e instalar")
        assertTrue(screen(a).contains("Baixando atualização..."))
        waitUntil { screen(a).contains("Confirme a instalação na tela do Android.") }
        // The single progress bar is expected to be full once the download ends.
        assertEquals(100, a.window.decorView.all().filterIsInstance<ProgressBar>().single().progress)
        val install = nextStarted(a)!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.soldeto.streambox.fileprovider/updates/streambox-131.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun shaMismatchShowsErrorAndNotNowSnoozes() {
        // A hash of 64 zeros cannot match the download. Choosing "Agora não" afterwards is
        // expected to snooze, so the next check offers nothing.
        val a = launch<UpdateActivity>(offer()!!.putExtra("sha256", "0".repeat(64))).get()
        a.tap("Baixar e instalar")
        waitUntil { screen(a).contains("A assinatura SHA-256 do APK não confere.\nTentar novamente") }
        assertNull(nextStarted(a))
        a.tap("Agora não")
        assertTrue(a.isFinishing)
        assertNull(offer(wait = false))
    }

    @Test fun mandatoryUpdateHidesNotNow() {
        val a = launch<UpdateActivity>(offer()!!.putExtra("mandatory", true)).get()
        assertTrue(screen(a).contains("ATUALIZAÇÃO OBRIGATÓRIA"))
        assertFalse(screen(a).contains("Agora não"))
        // A back press must not close a mandatory update.
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
    }
}
