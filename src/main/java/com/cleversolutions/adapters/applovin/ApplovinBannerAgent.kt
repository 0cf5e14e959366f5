/*
 * Adapts a direct AppLovin SDK banner to the mediation banner contract. requestAd asks the SDK's
 * ad service for the next ad, by size or by zone, and the SDK answers through adReceived or
 * failedToReceiveAd on this same object. adReceived builds the AppLovinAdView once, reuses it on
 * later loads, renders the ad into it and reports the load. showAd and hideAd resume and pause
 * that view. disposeAd or a failed load hands the view to destroyMainThread, which ends in
 * onDestroyMainThread calling destroy. showAd expects a successful load to have created the view
 * first.
 */
package com.cleversolutions.adapters.applovin

import android.view.View
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationBannerAgent

internal class ApplovinBannerAgent(private val zone: String, private val sdk: AppLovinSdk)
    : MediationBannerAgent(), AppLovinAdClickListener, AppLovinAdLoadListener {

    var adView: AppLovinAdView? = null

    /**
     * Maps the base class's loadedSizeIndex to an SDK size: 0 gives BANNER, 1 gives LEADER, and
     * any other index throws. In adReceived that throw lands in the catch and becomes a load
     * failure; in requestAd it leaves the method.
     */
    private val adSize get() = when (loadedSizeIndex) {
        0 -> AppLovinAdSize.BANNER
        1 -> AppLovinAdSize.LEADER
        else -> throw Exception("Wrong size")
    }

    override val versionInfo: String
        get() = AppLovinSdk.VERSION

    override val view: View?
        get() = adView

    override fun requestAd() {
        // An empty zone means the request is made by size; otherwise the zone id picks the ad and
        // adSize is not read.
        if (zone.isEmpty()) {
            sdk.adService.loadNextAd(adSize, this)
        } else {
            sdk.adService.loadNextAdForZoneId(zone, this)
        }
        super.requestAd()
    }

    override fun showAd() {
        super.showAd()
        adView!!.resume()
    }

    override fun hideAd() {
        adView?.pause()
        super.hideAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(adView)
        adView = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? AppLovinAdView)?.destroy()
    }

    override fun onAdFailedToLoad(message: String?, cacheSec: Float) {
        // Drops the view before reporting, so the next adReceived builds a fresh one instead of
        // reusing it.
        destroyMainThread(adView)
        adView = null
        super.onAdFailedToLoad(message, cacheSec)
    }

    override fun adReceived(ad: AppLovinAd?) {
        if (ad == null) {
            onAdFailedToLoad("Ad lost view")
            return
        }
        try {
            // Reuses the view kept from an earlier load; only a newly built view gets the
            // listener, layout parameters and visibility check.
            val view = adView ?: AppLovinAdView(sdk, adSize, context).apply {
                setAdClickListener(this@ApplovinBannerAgent)
                layoutParams = createLayoutParams()
                adView = this
                // Setting VISIBLE and reading it back detects a view whose visibility did not
                // take. That case is reported with 360 as cacheSec, and the return leaves
                // adReceived without rendering.
                visibility = View.VISIBLE
                if (visibility != View.VISIBLE) {
                    onAdFailedToLoad("Ad blocked by OS", 360f)
                    return
                }
            }
            view.renderAd(ad)
            onAdLoaded()
        } catch (ex: Throwable) {
            // Any error from building or rendering, including a bad size index, is reported as a
            // load failure with the exception text.
            onAdFailedToLoad(ex.toString())
        }
    }

    override fun failedToReceiveAd(errorCode: Int) {
        // Translating the SDK error code is left to AppLovinErrorMapper.
        AppLovinErrorMapper.reportLoadError(this, errorCode)
    }

    override fun adClicked(ad: AppLovinAd?) = onAdClicked()
}
