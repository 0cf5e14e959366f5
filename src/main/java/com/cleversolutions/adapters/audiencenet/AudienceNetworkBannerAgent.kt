/*
 * Loads and holds one Audience Network banner. requestAd schedules onRequestMainThread, which maps
 * loadedSizeIndex to an SDK size, wraps a new AdView in a FrameLayout exposed as view, and starts
 * the load with an optional bid. SDK callbacks relay load, failure and click to the base agent. A
 * failure and disposeAd both release the AdView through destroyMainThread, which ends in
 * onDestroyMainThread calling destroy.
 */
package com.cleversolutions.adapters.audiencenet

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

class AudienceNetworkBannerAgent(
    private val placementId: String,
    private val bid: String?
) : MediationBannerAgent(), AdListener {

    private var adView: AdView? = null

    /**
     * Container returned as view; it is null before a request and after an error or dispose.
     */
    var layout: FrameLayout? = null

    override val view: View?
        get() = layout

    override val versionInfo: String
        get() = "6.6.0"

    override fun requestAd() {
        super.requestAd()
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // Index 0 gives height 50, 1 gives 90 and 2 gives 250; any other index reports a wrong
        // size without creating a view.
        val bannerSize = when (loadedSizeIndex) {
            0 -> AdSize.BANNER_HEIGHT_50
            1 -> AdSize.BANNER_HEIGHT_90
            2 -> AdSize.RECTANGLE_HEIGHT_250
            else -> return onAdWrongSize()
        }
        val context: Context = context
        val adView = AdView(context, placementId, bannerSize)
        val frameLayout = FrameLayout(context)
        // Width comes from the framework size converted to pixels; height wraps the ad content.
        adView.layoutParams = FrameLayout.LayoutParams(size.widthPixels(context),
            FrameLayout.LayoutParams.WRAP_CONTENT)
        frameLayout.addView(adView)
        adView.visibility = View.VISIBLE
        if (adView.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }
        // The listener is attached before loading so every SDK callback for this view reaches this
        // agent.
        val builder = adView.buildLoadAdConfig().withAdListener(this)
        bid?.let {
            builder.withBid(it)
            warning("Request with bid: $it")
        }
        // Fields are assigned just before loadAd, so isAdReady and disposeAd already see the view
        // that is loading.
        this.adView = adView
        layout = frameLayout
        adView.loadAd(builder.build())
    }

    override fun isAdReady(): Boolean {
        val adView = adView
        // Besides base readiness, the SDK must not have invalidated the loaded ad.
        return super.isAdReady() && adView != null && !adView.isAdInvalidated
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        adView = null
        layout = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AdView) {
            target.destroy()
        }
    }

    // =====================
    // AdListener callbacks:
    // =====================

    override fun onAdLoaded(ad: Ad?) {
        onAdLoaded()
    }

    /**
     * The failed view is destroyed before reporting. The SDK error becomes its message plus code,
     * for example message "X" with code 7 gives "X Code 7".
     */
    override fun onError(ad: Ad?, adError: AdError?) {
        destroyMainThread(adView)
        adView = null
        layout = null
        if (adError == null) {
            onAdFailedToLoad("Error is NULL")
        } else {
            onAdFailedToLoad(adError.errorMessage + " Code " + adError.errorCode, 180f)
        }
    }

    override fun onAdClicked(ad: Ad?) {
        onAdClicked()
    }

    /**
     * Banner impressions are not forwarded to the base agent.
     */
    override fun onLoggingImpression(ad: Ad?) {}

}
