/*
 * Covers small shared rules. It checks that only supported language tags are applied, how server
 * timestamps are turned into Brazilian dates, how cleanString falls back on missing or empty
 * values, and that a Kids profile is sent back from restricted screens. The language test always
 * clears app locales, so other tests keep the default.
 */
package com.soldeto.streambox

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest : AppTest() {
    @Test fun chooseIgnoresUnknownTags() {
        try {
            // "de" is not among the offered languages, so the selection stays pt-BR and no app
            // locale is set.
            AppLanguage.choose(app, "de")
            assertEquals("pt-BR", AppLanguage.selected(app))
            assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
            AppLanguage.choose(app, "ko")
            assertEquals("ko", AppLanguage.selected(app))
            assertEquals("ko", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        } finally { AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList()) }
    }

    @Test fun serverDateBrAndCleanStringRules() {
        // A full timestamp becomes day/month/year with the time; a bare date is trimmed and
        // reformatted; other text is trimmed only; and a slash-formatted value is left unchanged.
        assertEquals(listOf("01/06/2025 às 17:10", "01/06/2025", "ontem", "2025/06/01 10:00"),
            listOf("2025-06-01 17:10:00", " 2025-06-01", " ontem ", "2025/06/01 10:00").map(::serverDateBr))
        val json = JSONObject("""{"a":"  Vera ","b":null,"c":"NULL","d":"  "}""")
        // Values are trimmed, and JSON null, the text "NULL", blank text and a missing key all
        // give the fallback.
        assertEquals(listOf("Vera", "-", "-", "-", "-"), listOf("a", "b", "c", "d", "e").map { cleanString(json, it, "-") })
    }

    @Test fun kidsProfileIsSentBackFromRestrictedScreens() {
        // With a Kids profile, GamesActivity finishes on launch with a toast; switching to an
        // adult profile lets it stay open.
        Session.setProfile(app, 32, "Kids", kids = true)
        val games = launch<GamesActivity>().get()
        assertTrue(games.isFinishing)
        assertEquals("Indisponível no perfil Kids. Peça a um adulto para trocar de perfil.", lastToast())
        Session.setProfile(app, 31, "Karina")
        assertFalse(launch<GamesActivity>().get().isFinishing)
    }
}
