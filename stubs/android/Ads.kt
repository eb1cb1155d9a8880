// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which the package registry does not serve:
// only the members the app calls. Ads "load" at once and report loaded; an interstitial "shows" and reports dismissed.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

internal val mainHandler = Handler(Looper.getMainLooper())

open class AdError
class LoadAdError : AdError()
class AdRequest private constructor() { class Builder { fun build() = AdRequest() } }
class AdSize private constructor(val heightDp: Int) {
    companion object {
        /**
         * The height is always 50 dp here, and the context and width are ignored. The real SDK
         * sizes an anchored adaptive banner from the given width and the device.
         */
        @JvmStatic fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) = AdSize(50)
    }
}
abstract class AdListener { open fun onAdLoaded() {}; open fun onAdFailedToLoad(error: LoadAdError) {} }
abstract class FullScreenContentCallback { open fun onAdDismissedFullScreenContent() {}; open fun onAdFailedToShowFullScreenContent(error: AdError) {} }
fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: Any?) }

object MobileAds {
    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) { mainHandler.post { listener.onInitializationComplete(null) } }
}

/** A plain grey strip of the banner's height. */
class AdView(context: Context) : View(context) {
    private var size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, 0)
    var adUnitId: String = ""
    var adListener: AdListener? = null
    init { setBackgroundColor(0xFF2A2D35.toInt()) }
    fun setAdSize(size: AdSize) { this.size = size }
    override fun onMeasure(widthSpec: Int, heightSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), (size.heightDp * resources.displayMetrics.density).toInt())
    fun loadAd(request: AdRequest) { mainHandler.post { adListener?.onAdLoaded() } }
    fun destroy() { adListener = null }
}
