/*
 * Exposes the player held by SharedAudio through a Media3 session so that controllers can drive it
 * in the background. The session is built once in onCreate, handed to every controller by
 * onGetSession, and released in onDestroy before SharedAudio is told the service stopped.
 * Controllers also get a custom close command, whose handler releases all shared audio; removing
 * the task does the same.
 */
package com.soldeto.streambox

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Mantém o áudio compartilhado numa sessão de mídia em segundo plano, com um
 * botão personalizado para encerrar o áudio.
 */
class AudioPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null
    /**
     * onCustomCommand matches on this action string, so the button and the accepted command set
     * both refer to this same object.
     */
    private val closeAudio = SessionCommand("minha_tela.audio.close", Bundle.EMPTY)

    override fun onCreate() {
        super.onCreate()
        // If there is no current shared player, no session is built and onGetSession returns null
        // to every controller.
        val player = SharedAudio.current() ?: return
        val close = CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setCustomIconResId(android.R.drawable.ic_menu_close_clear_cancel)
            .setDisplayName("✕ Encerrar áudio")
            .setSessionCommand(closeAudio)
            .build()
        session = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                // Every controller is accepted with the default commands plus close; without close
                // in the set, the button's command would not be available.
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                ): MediaSession.ConnectionResult =
                    MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(
                            MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                                .buildUpon().add(closeAudio).build(),
                        )
                        .build()

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand,
                    args: Bundle,
                ): ListenableFuture<SessionResult> {
                    if (customCommand.customAction == closeAudio.customAction) {
                        // Posting defers the release until after this callback returns, and
                        // success is reported before the release runs.
                        Handler(Looper.getMainLooper()).post { SharedAudio.releaseAll() }
                        return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
                    }
                    // Any other custom action falls back to the default handling.
                    return super.onCustomCommand(session, controller, customCommand, args)
                }
            })
            .setMediaButtonPreferences(listOf(close))
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /**
     * Removing the app's task stops all shared audio instead of leaving it playing.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        SharedAudio.releaseAll()
    }

    override fun onDestroy() {
        session?.release()
        // Clearing the field makes onGetSession return null once the session has been released.
        session = null
        SharedAudio.clearOnServiceStop()
        super.onDestroy()
    }
}
