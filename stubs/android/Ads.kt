// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which the package registry does not serve:
// only the members the app calls. Ads "load" at once and report loaded; an interstitial "shows" and reports dismissed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

internal val mainHandler = Handler(Looper.getMainLooper())

open class AdError(val code: Int = 0, val message: String = "")
class LoadAdError(code: Int = 0, message: String = "") : AdError(code, message)
class AdRequest private constructor() { class Builder { fun build() = AdRequest() } }
class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(width, 50)
    }
}
abstract class AdListener { open fun onAdLoaded() {}; open fun onAdFailedToLoad(error: LoadAdError) {} }
abstract class FullScreenContentCallback { open fun onAdDismissedFullScreenContent() {}; open fun onAdFailedToShowFullScreenContent(error: AdError) {} }
fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: Any?) }

object MobileAds {
    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) { mainHandler.post { listener.onInitializationComplete(null) } }
}

class AdView(context: Context) : View(context) {
    private var size: AdSize? = null
    var adUnitId: String = ""
    var adListener: AdListener? = null
    fun setAdSize(size: AdSize) { this.size = size }
    fun loadAd(request: AdRequest) { mainHandler.post { adListener?.onAdLoaded() } }
    fun destroy() { adListener = null }
}
