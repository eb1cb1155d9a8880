/*
 * Fetches an ads configuration from the server on a background thread, then on the UI thread
 * decides whether a house-ad area and AdMob ads may appear. If they may, it runs the consent flow,
 * starts the SDK once, loads a banner into the slot and loads an interstitial. A generation
 * counter ties every async callback to the refresh that started it; refresh and destroy bump it
 * and reset the shared state, so older callbacks do nothing. navigate wraps screen changes and
 * shows a ready interstitial every frequency-th call, running the action once the ad ends. refresh
 * must run before any ad can appear.
 */
package com.soldeto.streambox

import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import org.json.JSONObject

class AdsController(
    private val activity: MainActivity,
    private val slot: LinearLayout
) {
    /**
     * True only after refresh finds ads allowed and at least one unit id valid; every later
     * callback rechecks it.
     */
    private var eligible = false
    /**
     * Set before MobileAds.initialize, so a second consent callback cannot start the SDK twice;
     * navigate and loadInterstitial require it.
     */
    private var initialized = false
    /**
     * Each callback captures the value current when its chain began and gives up if it has since
     * changed.
     */
    private var generation = 0
    /**
     * Counts navigate calls since the last interstitial attempt; clear does not reset it, so the
     * count carries across refreshes.
     */
    private var navigationCount = 0
    private var bannerUnit = ""
    private var interstitialUnit = ""
    private var frequency = 5
    private var bannerView: AdView? = null
    private var interstitial: InterstitialAd? = null
    /**
     * Blocks overlapping InterstitialAd.load calls.
     */
    private var loadingInterstitial = false

    fun refresh(onHouseVisibility: (Boolean) -> Unit = {}) {
        // Incrementing before the fetch makes every earlier pending fetch or callback fail its id
        // check.
        val id = ++generation
        clear()
        // The house area stays hidden until the new response decides.
        onHouseVisibility(false)
        Thread {
            // Any network or parse failure yields an empty object, so every flag reads false and
            // no ads show.
            val ads = runCatching { Api.get(activity, "/api/mobile/ads.php") }
                .getOrDefault(JSONObject())
            activity.runOnUiThread {
                // Responses from an older refresh are ignored.
                if (id != generation || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                val house = ads.optBoolean("show_ads", false) &&
                    ads.optBoolean("house_enabled", false) &&
                    !ads.optBoolean("vip_active", false) &&
                    !Session.profileKids(activity)
                onHouseVisibility(house)
                val google = ads.optJSONObject("admob") ?: JSONObject()
                val allowed = ads.optBoolean("show_ads", false) &&
                    !ads.optBoolean("vip_active", false) &&
                    google.optBoolean("enabled", false) &&
                    !Session.profileKids(activity)
                if (!allowed) return@runOnUiThread
                bannerUnit = google.optString("banner_id").trim()
                interstitialUnit = google.optString("interstitial_id").trim()
                // A missing value gives 5; 1 becomes 3 and 50 becomes 20.
                frequency = google.optInt("interstitial_frequency", 5).coerceIn(3, 20)
                // One valid unit is enough; the invalid one is skipped later by its own
                // isValidUnit check.
                if (isValidUnit(bannerUnit) || isValidUnit(interstitialUnit)) {
                    eligible = true
                    requestConsentAndStart(id)
                }
            }
        }.start()
    }

    /**
     * Needs exactly 16 digits, a slash and 10 digits, so an empty or padded id fails.
     */
    private fun isValidUnit(value: String): Boolean =
        value.matches(Regex("^ca-app-pub-[0-9]{16}/[0-9]{10}$"))

    private fun requestConsentAndStart(id: Int) {
        val consent = UserMessagingPlatform.getConsentInformation(activity)
        val params = ConsentRequestParameters.Builder().build()
        consent.requestConsentInfoUpdate(activity, params, {
            if (id != generation || !eligible) return@requestConsentInfoUpdate
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                if (id == generation && eligible && consent.canRequestAds()) startGoogleAds(id)
            }
            // This can run as well as the form callback; the initialized flag turns the second
            // startGoogleAds call into a no-op.
            if (consent.canRequestAds()) startGoogleAds(id)
        }, {
            // If the consent update fails, ads still start when the stored consent already permits
            // requests.
            if (id == generation && eligible && consent.canRequestAds()) startGoogleAds(id)
        })
    }

    private fun startGoogleAds(id: Int) {
        if (id != generation || !eligible || activity.isFinishing || activity.isDestroyed || initialized) return
        initialized = true
        MobileAds.initialize(activity) {
            activity.runOnUiThread {
                if (id != generation || !eligible || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (isValidUnit(bannerUnit)) loadBanner(id)
                if (isValidUnit(interstitialUnit)) loadInterstitial(id)
            }
        }
    }

    private fun loadBanner(id: Int) {
        val view = AdView(activity)
        bannerView = view
        // A 1080 px screen at density 2.625 gives 411.4 − 24 = 387 dp; narrower screens are raised
        // to 300 dp.
        val adWidthDp = (activity.resources.displayMetrics.widthPixels /
            activity.resources.displayMetrics.density - 24).toInt().coerceAtLeast(300)
        view.setAdSize(
            AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidthDp)
        )
        view.adUnitId = bannerUnit
        view.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The identity check keeps a banner that clear or a newer load has replaced from
                // revealing the slot.
                if (id == generation && eligible && bannerView === view) slot.visibility = LinearLayout.VISIBLE
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                if (bannerView === view) slot.visibility = LinearLayout.GONE
            }
        }
        // The label and banner are added, but the slot stays hidden until onAdLoaded shows it.
        slot.removeAllViews()
        slot.addView(TextView(activity).apply {
            text = "Publicidade"
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(APP_MUTED)
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(activity, 17)))
        slot.addView(view, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { gravity = Gravity.CENTER })
        slot.visibility = LinearLayout.GONE
        view.loadAd(AdRequest.Builder().build())
    }

    /**
     * Without an argument the id is the current generation, so reloads from navigate count as
     * current.
     */
    private fun loadInterstitial(id: Int = generation) {
        if (!eligible || !initialized || !isValidUnit(interstitialUnit) ||
            loadingInterstitial || interstitial != null
        ) return
        loadingInterstitial = true
        InterstitialAd.load(
            activity, interstitialUnit, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    loadingInterstitial = false
                    // An ad that arrives after a refresh or destroy is dropped.
                    if (id == generation && eligible) interstitial = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    loadingInterstitial = false
                    interstitial = null
                }
            }
        )
    }

    fun navigate(action: () -> Unit) {
        // With no usable interstitial, navigation runs at once and the counter is left alone.
        if (!eligible || !initialized || !isValidUnit(interstitialUnit)) {
            action(); return
        }
        navigationCount += 1
        // With frequency 5, calls 1 to 4 run immediately; the 5th resets the count and tries an
        // ad.
        if (navigationCount < frequency) {
            action(); return
        }
        navigationCount = 0
        val ad = interstitial
        // Taking the ad out first means it can be shown only once.
        interstitial = null
        if (ad == null) {
            // When nothing is ready, navigation is not delayed; a load is started for the next
            // turn.
            loadInterstitial()
            action()
        } else {
            // Dismissal, a show failure and a thrown exception can each call resume, but the
            // action runs only once.
            var resumed = false
            fun resume() {
                if (resumed) return
                resumed = true
                // If the activity is ending, neither the action nor a reload runs.
                if (activity.isFinishing || activity.isDestroyed) return
                action()
                loadInterstitial()
            }
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() = resume()
                override fun onAdFailedToShowFullScreenContent(error: AdError) = resume()
            }
            runCatching { ad.show(activity) }.onFailure { resume() }
        }
    }

    fun showPrivacyOptions() {
        val consent = UserMessagingPlatform.getConsentInformation(activity)
        // The form opens only when the consent SDK reports it is required; otherwise the user gets
        // a message.
        if (consent.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
        ) {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) {}
        } else {
            Toast.makeText(
                activity,
                "Não há novas opções de consentimento disponíveis neste momento.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Resets per-refresh state but leaves generation, navigationCount and frequency unchanged.
     */
    private fun clear() {
        eligible = false
        initialized = false
        interstitial = null
        loadingInterstitial = false
        bannerUnit = ""
        interstitialUnit = ""
        // Releases the old AdView before the slot's views are removed.
        bannerView?.destroy()
        bannerView = null
        slot.removeAllViews()
        slot.visibility = LinearLayout.GONE
    }

    fun destroy() {
        // Bumping generation makes every pending fetch, consent or ad callback stop.
        generation += 1
        clear()
    }
}
