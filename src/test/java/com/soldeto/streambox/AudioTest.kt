/*
 * Checks SharedAudio's single shared player. A second acquire with the same key reuses the player
 * without calling the factory, the first acquire starts AudioPlaybackService, and a custom close
 * command sent through a Media3 MediaController releases the player and clears the key.
 * Robolectric does not bind services by itself, so the test maps the session-service intent to the
 * service's binder before it builds the controller.
 */
package com.soldeto.streambox

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AudioTest : AppTest() {
    @Test fun sameKeyKeepsThePlayerAndTheCloseCommandReleasesIt() {
        // Releasing first keeps a player left over from another test from making the first acquire
        // report reuse.
        SharedAudio.releaseAll()
        val (player, reused) = SharedAudio.acquire(app, "music:1") { ExoPlayer.Builder(app).build() }
        assertFalse(reused)
        assertEquals(AudioPlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The factory throws, so passing here proves no second player was built.
        val again = SharedAudio.acquire(app, "music:1") { error("a second player") }
        assertSame(player, again.first); assertTrue(again.second)
        // A new key reports no reuse, yet the factory is still not called, and the same player
        // stays current.
        assertFalse(SharedAudio.acquire(app, "radio:2") { error("a second player") }.second)
        assertSame(player, SharedAudio.current())

        val service = Robolectric.setupService(AudioPlaybackService::class.java)
        val name = ComponentName(app, AudioPlaybackService::class.java)
        // Maps the session interface intent to the service's binder so that SessionToken and
        // MediaController can connect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name), name, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        val future = MediaController.Builder(app, SessionToken(app, name)).buildAsync()
        // buildAsync connects in the background, so the test waits for the future to finish before
        // get().
        waitUntil { future.isDone }
        // After the close command the player is released, so current() becomes null and key()
        // returns empty text.
        future.get().sendCustomCommand(SessionCommand("minha_tela.audio.close", Bundle.EMPTY), Bundle.EMPTY)
        waitUntil { SharedAudio.current() == null }
        assertEquals("", SharedAudio.key())
    }
}
