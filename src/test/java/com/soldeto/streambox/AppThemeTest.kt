/*
 * Checks that theme data from the preference cache or from a brand payload cannot change the fixed
 * TV palette, and that only the playback settings (next-episode countdown and autoplay) change and
 * are reported. It also checks that the colour helpers keep text readable on light, dark and
 * saturated backgrounds, and that user theme modes match their labels. Tests overwrite the global
 * APP_* values, so every test is followed by a reload from the cache.
 */
package com.soldeto.streambox

import androidx.core.graphics.ColorUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppThemeTest : AppTest() {
    /**
     * Reloading from the cache after each test restores the globals that tests overwrite, such as
     * APP_RED, so later tests start from the same palette.
     */
    @After fun reset() = AppTheme.loadFromCache(app)

    /**
     * The fixed TV look: six colours as Int, because the APP_* colours are Int and the hex
     * literals are Long, followed by model "cinema" and preset "dark".
     */
    private fun tv() = assertEquals(listOf(0xff070709, 0xff111114, 0xff1b1b20, 0xffe50914, 0xffffffff, 0xffb2b2ba).map { it.toInt() } + listOf("cinema", "dark"),
        listOf(APP_BG, APP_SURFACE, APP_SURFACE_2, APP_RED, APP_TEXT, APP_MUTED, APP_MODEL, APP_THEME_PRESET))
    /**
     * Wraps the given JSON under a "theme" key and returns applyFromBrand's answer to whether
     * anything changed.
     */
    private fun brand(theme: String) = AppTheme.applyFromBrand(app, JSONObject("{\"theme\":$theme}"))

    @Test fun cacheAndBrandKeepTheTvLookAndReportOnlyPlaybackChanges() {
        app.getSharedPreferences("streambox_theme", 0).edit().putString("primary", "#00FF00").putString("background", "#FFFFFF")
            .putString("model", "neon").putString("preset", "light").putInt("next_countdown", 1).commit()
        AppTheme.loadFromCache(app)
        // The cached next_countdown of 1 reads back as 3, so values below 3 are raised to 3.
        tv(); assertEquals(3, APP_NEXT_COUNTDOWN)
        // Colours, text, model and preset are ignored, and the countdown of 3 equals the current
        // value, so no change is reported.
        assertFalse(brand("""{"primary":"#00FF00","background":"#FFFFFF","text":"#000000","model":"neon","preset":"light","next_countdown":3}"""))
        tv()
        // 30 is capped at 20, and because that differs from 3 a change is reported.
        assertTrue(brand("""{"next_countdown":30}""")); assertEquals(20, APP_NEXT_COUNTDOWN)
        // 25 is also capped to 20, which equals the current value, so nothing changes.
        assertFalse(brand("""{"next_countdown":25}"""))
        assertTrue(brand("""{"autoplay_next":false}""")); assertFalse(APP_AUTOPLAY_NEXT)
        // A null payload and an object without "theme" both report no change.
        assertFalse(AppTheme.applyFromBrand(app, null) || AppTheme.applyFromBrand(app, JSONObject()))
    }

    @Test fun helpersGiveReadableColours() {
        fun contrast(a: Int, b: Int) = ColorUtils.calculateContrast(a, b)
        for (bg in listOf(APP_BG, APP_SURFACE_2, 0xFFFFFFFF.toInt(), 0xFFFFD54F.toInt(), 0xFF3366CC.toInt())) {
            // 4.5:1 is the contrast required for body text on each sample background.
            assertTrue(contrast(AppTheme.textOn(bg), bg) >= 4.5)
            // Alpha is forced to full before the check, so the muted colour is measured as an
            // opaque colour against 3.2:1.
            assertTrue(contrast(AppTheme.mutedOn(bg) or 0xFF000000.toInt(), bg) >= 3.2)
        }
        assertEquals(APP_TEXT, AppTheme.textOn(APP_SURFACE))
        for (accent in listOf(0xFFE50914, 0xFFFFFF00, 0xFFFFC0CB, 0xFF00FF00)) {
            APP_RED = accent.toInt()
            // The badge background must give white text 4.5:1 whatever the accent, even yellow or
            // pink.
            assertTrue(contrast(0xFFFFFFFF.toInt(), AppTheme.notificationBadgeBackground()) >= 4.5)
        }
        APP_RED = 0xFFE50914.toInt()
        // The default red already passes, so it is returned unchanged.
        assertEquals(APP_RED, AppTheme.notificationBadgeBackground())
    }

    @Test fun userThemeModesAndLabelsLineUp() {
        val modes = AppTheme.userThemeModes(); val labels = AppTheme.userThemeLabels(app)
        assertEquals(modes.size, labels.size)
        AppTheme.selectUserTheme(app, "midnight")
        // An unknown mode is ignored and the earlier "midnight" choice stays.
        AppTheme.selectUserTheme(app, "neon-pink")
        assertEquals("midnight", AppTheme.userThemeMode(app))
    }
}
