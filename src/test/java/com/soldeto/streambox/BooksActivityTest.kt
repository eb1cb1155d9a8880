/*
 * Drives BooksActivity through its category chips and through the download button, whose label and
 * target depend on sign-in and plan. open() waits for the library header, so later screen reads
 * see content that has loaded.
 */
package com.soldeto.streambox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class BooksActivityTest : AppTest() {
    private fun open() = launch<BooksActivity>().get().also { a -> waitUntil { findText(a.window.decorView, "Biblioteca Minha Tela") != null } }

    @Test fun categoryChipFilters() {
        val a = open()
        // A card's lines are title, author, then format and access level joined by a bullet.
        assertTrue(screen(a).contains("Contos da Serra\nAna Lima\nPDF • GRÁTIS"))
        click(a, "Tecnologia")
        assertTrue(screen(a).contains("Guia do Streaming\nCarlos Dias\nPDF • VIP"))
        assertFalse(screen(a).contains("Contos da Serra"))
    }

    @Test fun downloadAsksLoginThenPlansThenEnqueues() {
        var a = open()
        // While signed out, the download button asks for sign-in first.
        click(a, "Entrar para baixar")
        assertEquals(LoginActivity::class.java.name, nextStarted(a)?.component?.className)
        login("free@streambox.test", "free123")
        a = open()
        // A free account sees a subscribe button on the VIP book, which opens the plans screen.
        click(a, "🔒 Assinar VIP")
        assertEquals(PlansActivity::class.java.name, nextStarted(a)?.component?.className)
        click(a, "⬇ Baixar livro")
        assertEquals("Download iniciado. Veja em Downloads. PDF/EPUB abre no leitor instalado.", lastToast())
        // The download runs in the background, so the test polls the first entry until its status
        // is "done".
        waitUntil { OfflineDownloads.list(app).optJSONObject(0)?.optString("status") == "done" }
        val item = OfflineDownloads.list(app).getJSONObject(0)
        assertEquals("Contos da Serra", item.getString("title"))
        // ISO_8859_1 maps every byte to a character, so binary content reads without decoding
        // errors; the file must start with the PDF header.
        assertTrue(File(item.getString("file")).readText(Charsets.ISO_8859_1).startsWith("%PDF"))
    }
}
