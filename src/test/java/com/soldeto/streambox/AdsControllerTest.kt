/*
 * Tests MainActivity's ad slot against the ads settings in StubServer's state. It checks when the
 * house-ad flag and the "Publicidade" banner show, and how often opening PlansActivity from the
 * flag is held for an interstitial. settings edits the server's live JSON, so changes made before
 * home() are what ads.php answers. tapFlag counts only the openings that happened at once; a
 * shortfall means one opening waits until the main loop runs again.
 */
package com.soldeto.streambox

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The ads of MainActivity's own slot, from ads.php, with the house-ad flag as the opening they wrap. */
class AdsControllerTest : AppTest() {
    /**
     * A getter, so each use reads the current server state rather than a copy taken at
     * construction.
     */
    private val settings get() = server.state().getJSONObject("settings").getJSONObject("ads")
    private val flag = "Seja VIP e assista sem anúncios"

    /** MainActivity once its start-up requests, ads.php among them, have been answered. */
    private fun home() = settled { launch<MainActivity>().get() }
    /** Taps the house-ad flag [times] times; returns how many PlansActivity openings ran without another main-loop turn. */
    private fun tapFlag(a: MainActivity, times: Int): Int {
        repeat(times) { click(a, flag) }
        return generateSequence { nextStarted(a) }.count { it.component?.className == PlansActivity::class.java.name }
    }

    @Test fun houseFlagAndBannerShowAndTheFlagOpensPlans() {
        val a = home()
        assertTrue(findText(a.window.decorView, flag)!!.isShown)
        assertTrue("Publicidade" in screen(a))
        // With the default settings, one tap opens PlansActivity at once.
        assertEquals(1, tapFlag(a, 1))
    }

    @Test fun noAdsWithoutShowAdsForSubscribersKidsOrMalformedUnits() {
        fun none(house: Boolean) {
            val a = home()
            assertEquals(house, findText(a.window.decorView, flag)!!.isShown)
            assertFalse("Publicidade" in screen(a))
            // With no ads, all 20 taps open plans at once, so no interstitial is ever waited for.
            assertEquals(20, tapFlag(a, 20))
        }
        // Each case restores its setting after none runs, so the next case starts from defaults.
        settings.put("show_ads", false); none(false); settings.put("show_ads", true)
        // The token is cleared afterwards, so the kids case runs signed out.
        subscribe("vera@streambox.test"); login("vera@streambox.test", "vera123"); none(false); Session.setToken(app, null)
        // A kids profile hides ads; switching back to the non-kids profile 21 restores the
        // default.
        Session.setProfile(app, 32, "Kids", kids = true); none(false); Session.setProfile(app, 21, "Fábio")
        settings.getJSONObject("admob").put("banner_id", "ca-app-pub-123/456").put("interstitial_id", "ca-app-pub-3940256099942544/103317371")
        // With these unit ids the flag stays visible but the banner does not show.
        none(true)
    }

    @Test fun everyNthOpeningWaitsForAnInterstitial() {
        settings.getJSONObject("admob").put("interstitial_frequency", 1)
        val a = home()
        for (round in 1..2) {
            // Frequency 1: of 3 taps, 2 open plans at once and one is held. The held one opens
            // after the looper idles. The second round shows the count keeps working.
            assertEquals(2, tapFlag(a, 3))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, tapFlag(a, 0))
        }
        settings.getJSONObject("admob").put("interstitial_frequency", 50)
        val b = home()
        // Frequency 50: the test expects exactly one of the 20 taps to be held.
        assertEquals(19, tapFlag(b, 20))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, tapFlag(b, 0))
    }
}
