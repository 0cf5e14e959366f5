/*
 * Wraps an AppLovin MAX banner view for the mediation banner contract, taking its ad unit id and
 * SDK from an AppLovinBiddingUnit. requestAd builds a new MaxAdView for the current size, then
 * asks for main-thread work, where onRequestMainThread makes the view visible and starts the load.
 * Load results go both to the base class and back to the unit through handleLoadedAd or
 * handleLoadFailure. MAX's own auto refresh is stopped after each load. Expanding or collapsing
 * the banner pauses or resumes the base class's refresh timer.
 */
package com.cleversolutions.adapters.applovin

import android.graphics.Color
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationBannerAgent

internal class MaxBannerAgent(private val unit: AppLovinBiddingUnit)
    : MediationBannerAgent(), MaxAdViewAdListener {

    var adView: MaxAdView? = null

    /**
     * Index 1 gives LEADER, 2 gives MREC, and 0 or any other index falls back to BANNER.
     */
    private val adFormat get() = when (loadedSizeIndex) {
        1 -> MaxAdFormat.LEADER
        2 -> MaxAdFormat.MREC
        else -> MaxAdFormat.BANNER
    }

    override val versionInfo: String
        get() = AppLovinSdk.VERSION

    override fun getView(): View? = adView

    override fun requestAd() {
        // MaxAdView is built with the activity found by the base class rather than a plain
        // context.
        val activity = findActivity()
        adView = MaxAdView(unit.unitId, adFormat, unit.sdk, activity).apply {
            setListener(this@MaxBannerAgent)
            layoutParams = createLayoutParams()
            setBackgroundColor(Color.TRANSPARENT)
        }
        super.requestAd()
        // Loading happens in onRequestMainThread, not here.
        requestMainThread()
    }

    override fun onRequestMainThread() {
        adView!!.apply {
            // Reading visibility back checks that it was applied; if it was not, an Error is
            // thrown instead of loading.
            visibility = View.VISIBLE
            if (visibility == View.VISIBLE) {
                loadAd()
            } else {
                throw Error("Ad blocked by OS")
            }
        }
    }

    override fun onAdLoaded(ad: MaxAd?) {
        // Stops MAX refreshing the banner on its own after each load.
        adView?.stopAutoRefresh()
        onAdLoaded()
        unit.handleLoadedAd(this, ad)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        onAdFailedToLoad(error?.message)
        // Base class first, then the unit learns of the failure with the unit id and error.
        unit.handleLoadFailure(this, adUnitId, error)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        val code = error?.code
        val message = error?.message
        // A display failure is reported as a load failure with text "code : message"; with a null
        // error both parts read null.
        onAdFailedToLoad("$code : $message")
    }

    override fun onAdDisplayed(ad: MaxAd?) {}

    override fun onAdHidden(ad: MaxAd?) {}

    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    override fun onAdExpanded(ad: MaxAd?) {
        // While the banner is expanded the refresh timer is paused, and collapsing resumes it.
        setRefreshTimerPause(true)
    }

    override fun onAdCollapsed(ad: MaxAd?) {
        setRefreshTimerPause(false)
    }
}
