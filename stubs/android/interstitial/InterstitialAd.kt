// Stand-in for Google Mobile Ads' interstitials (not served by the package registry): loads at once,
// and show() reports the ad dismissed on the next main-loop turn.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.mainHandler

abstract class InterstitialAdLoadCallback { open fun onAdLoaded(ad: InterstitialAd) {}; open fun onAdFailedToLoad(error: LoadAdError) {} }

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    fun show(activity: Activity) { mainHandler.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() } }
    companion object {
        /**
         * The ad unit id and the request are ignored here. The real SDK fetches an ad for that
         * unit, and the fetch may fail.
         */
        @JvmStatic fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            mainHandler.post { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}
