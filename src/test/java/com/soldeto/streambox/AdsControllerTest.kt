package com.soldeto.streambox

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AdsControllerTest : AppTest() {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).get() }
    private val slot by lazy { LinearLayout(activity) }
    private val ads by lazy { AdsController(activity, slot) }
    private val settings get() = server.state().getJSONObject("settings").getJSONObject("ads")
    private var ran = 0

    /** Refreshes and returns the house-ad flag the controller reported from ads.php. */
    private fun refresh(): Boolean {
        val house = mutableListOf<Boolean>()
        ads.refresh { house += it }
        waitUntil { house.size == 2 }
        return house[1]
    }

    /** Navigates [times] times; returns how many actions have run without another main-loop turn. */
    private fun navigate(times: Int): Int { repeat(times) { ads.navigate { ran++ } }; return ran }

    @Test fun noAdsWithoutShowAdsForVipKidsOrMalformedUnits() {
        fun none(house: Boolean) {
            assertEquals(house, refresh())
            assertEquals(View.GONE, slot.visibility)
            ran = 0; assertEquals(20, navigate(20))
        }
        settings.put("show_ads", false); none(false); settings.put("show_ads", true)
        login("vip@streambox.test", "vip123"); none(false); Session.setToken(app, null)
        Session.setProfile(app, 32, "Kids", kids = true); none(false); Session.setProfile(app, 21, "Fábio")
        settings.getJSONObject("admob").put("banner_id", "ca-app-pub-123/456").put("interstitial_id", "ca-app-pub-3940256099942544/103317371")
        none(true)
    }

    @Test fun validUnitsShowTheBannerAndEveryNthNavigationAnInterstitial() {
        settings.getJSONObject("admob").put("interstitial_frequency", 1)
        assertTrue(refresh())
        assertEquals(View.VISIBLE, slot.visibility)
        assertTrue("Publicidade" in texts(slot))
        for (round in 1..2) {
            assertEquals(3 * round - 1, navigate(3))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(3 * round, ran)
        }
        settings.getJSONObject("admob").put("interstitial_frequency", 50)
        refresh(); ran = 0
        assertEquals(19, navigate(20))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(20, ran)
    }
}
