/*
 * Drives CommunityActivity against the stub server. It covers the chat feed, sending text and
 * replies, attaching images, avatar upload, the content-request tab, and the two ways the screen
 * closes: being signed out, or chat being turned off in its settings dialog. Image picking is
 * simulated by feeding a file Uri back as the picker's result. Server effects are read straight
 * from the stub server's state.
 */
package com.soldeto.streambox

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class CommunityActivityTest : AppTest() {
    /**
     * Waits for the welcome message, which shows that the feed has loaded.
     */
    private fun open() = launch<CommunityActivity>().get().also { a -> waitUntil { screen(a).contains("Bem-vindos ao chat da StreamBox!") } }
    /**
     * Icon buttons have no text, so they are found by content description.
     */
    private fun press(a: Activity, description: String) = a.window.decorView.all().first { it.contentDescription == description }.performClick()
    /**
     * Presses the button that starts a picker for a result, then returns a small file Uri as that
     * result; only the upload path is checked, so three bytes are enough.
     */
    private fun pickImage(a: Activity, button: String) {
        press(a, button)
        val photo = File(app.cacheDir, "foto.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }
    private fun messages() = server.state().getJSONArray("messages")

    @Test fun messagesLoadAndTextAndReplySend() {
        login("free@streambox.test", "free123")
        val a = open()
        assertTrue(screen(a).contains("💬 Chat da comunidade StreamBox"))
        assertTrue(screen(a).contains("↩ Fábio Souza: Alguém viu Operação Aurora?\nVi sim, muito boa!"))
        a.edit("Mensagem...").setText("Olá a todos")
        press(a, "Enviar mensagem")
        // Text typed while the send is in flight is kept for the next one.
        a.edit("Mensagem...").setText("Respondendo")
        // Once the first send is done, its bubble shows with a reply action under it.
        waitUntil { screen(a).contains("Olá a todos\n↩ Responder") }
        assertEquals("Respondendo", a.edit("Mensagem...").text.toString())
        // Tapping reply on that message shows a banner naming its author.
        a.tap("↩ Responder")
        assertTrue(screen(a).contains("Respondendo a Fábio Souza"))
        press(a, "Enviar mensagem")
        waitUntil { screen(a).contains("↩ Fábio Souza: Olá a todos\nRespondendo") }
        // Index 3 is the first message sent here, after the three seeded ones, and index 4 is the
        // reply, whose reply_to_id points back to it.
        assertEquals(messages().getJSONObject(3).getLong("id"), messages().getJSONObject(4).getLong("reply_to_id"))
        // The reply banner is cleared after the send.
        assertFalse(screen(a).contains("Respondendo a"))
        waitUntil { screen(a).contains("⚽  Último jogo da comunidade") }
        assertTrue(screen(a).contains("Bahia\n2 x 1\nVitória"))
        // The latest-match card opens FootballMatchActivity with that match's id as an extra.
        click(a, "Último jogo")
        val match = nextStarted(a)!!
        assertEquals(FootballMatchActivity::class.java.name, match.component?.className)
        assertEquals(1, match.getIntExtra("match_id", 0))
    }

    @Test fun imageSendAndAvatarUpload() {
        login("free@streambox.test", "free123")
        val a = open()
        pickImage(a, "Anexar imagem")
        assertTrue(screen(a).contains("📷 Foto selecionada (até 1,5 MB)"))
        press(a, "Enviar mensagem")
        // The image message is the fourth on the server, and the photo preview disappears once it
        // is sent.
        waitUntil { messages().length() == 4 && !screen(a).contains("📷") }
        assertTrue(messages().getJSONObject(3).getString("image_url").startsWith("/uploads/"))
        pickImage(a, "Alterar foto do perfil")
        waitUntil { lastToast() == "Avatar atualizado!" }
        // Users index 1 is the signed-in account, whose avatar now points to an uploaded file.
        assertTrue(server.state().getJSONArray("users").getJSONObject(1).getString("avatar_url").startsWith("/uploads/"))
    }

    @Test fun requestsTab() {
        login("free@streambox.test", "free123")
        val a = open()
        click(a, "Pedidos")
        waitUntil { screen(a).contains("Nenhum pedido ainda.") }
        // A title that is one letter after trimming is rejected before anything is sent.
        a.edit("Título do conteúdo").setText(" A ")
        a.tap("Enviar pedido à equipe")
        assertEquals("Informe o nome do conteúdo.", lastToast())
        a.edit("Título do conteúdo").setText("Duna")
        a.tap("Enviar pedido à equipe")
        waitUntil { screen(a).contains("Duna\nPendente") }
        assertEquals("Pedido enviado!", lastToast())
        // With no type chosen, the request is stored as a movie.
        assertEquals("movie", server.state().getJSONArray("requests").getJSONObject(0).getString("media_type"))
    }

    @Test fun loggedOutOpensLoginAndChatOffCloses() {
        val out = launch<CommunityActivity>().get()
        // Opening while signed out finishes the screen at once and starts LoginActivity.
        assertTrue(out.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextStarted(out)?.component?.className)
        login("free@streambox.test", "free123")
        val a = open()
        press(a, "Configurar chat e notificações")
        // The first checkbox in the settings dialog turns chat on or off; unchecking it and
        // confirming closes the screen.
        dialog().window!!.decorView.all().filterIsInstance<CheckBox>().first().isChecked = false
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { a.isFinishing }
        // Later launches also finish at once and show a toast explaining where to turn chat back
        // on.
        assertTrue(launch<CommunityActivity>().get().isFinishing)
        assertEquals("O chat está oculto neste aparelho. Ative em Conta → Chat e notificações.", lastToast())
    }
}
