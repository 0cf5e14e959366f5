/*
 * Loads and shows InMobi interstitial and rewarded ads, either directly or through the preload
 * manager when a bidding unit is attached. The InMobiInterstitial is created lazily on the first
 * request or preload and kept until disposeAd. InterstitialListener forwards load, click, display,
 * dismiss and reward events to the agent. Fetch results go to the bidding unit, and load failures
 * go through InMobiErrorHandler.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import androidx.annotation.MainThread
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk

internal class InMobiInterstitialAgent(private val placementId: Long, bidding: InMobiBiddingUnit?) :
    MediationAgent(), InMobiBiddingUnit.BiddingListener {

    private val listener = InterstitialListener(this, bidding)
    private var interstitial: InMobiInterstitial? = null

    override val versionInfo: String
        get() = InMobiSdk.getVersion()

    /**
     * Reports that showing this ad needs a network connection.
     */
    override val isShowWithoutNetwork: Boolean
        get() = false

    /**
     * The ad is ready only when the base state and InMobi's isReady both agree, and a missing
     * interstitial counts as not ready.
     */
    override fun isAdReady(): Boolean = super.isAdReady() && interstitial?.isReady == true

    override val isAdCached: Boolean
        get() = super.isAdCached && interstitial != null

    override fun requestAd() {
        requestMainThread()
    }

    override fun preload(context: Context, bidding: InMobiBiddingUnit) {
        val interstitial: InMobiInterstitial = this.interstitial
                ?: createInterstitial(context as? Activity ?: findActivity())
        interstitial.getPreloadManager().preload()
    }

    override fun onRequestMainThread() {
        val interstitial: InMobiInterstitial = this.interstitial
                ?: createInterstitial(findActivity())
        if (listener.bidding != null) interstitial.preloadManager.load()
        else interstitial.load()
    }

    @MainThread
    fun createInterstitial(activity: Activity): InMobiInterstitial {
        // The listener is bound at construction, so every callback for this placement reaches this
        // agent.
        val interstitial = InMobiInterstitial(activity, placementId, listener)
        this.interstitial = interstitial
        val taggedAgeUnder = adSettings.taggedAudience
        // Tagged audience: 0 - not set, 1 - child directed
        if (taggedAgeUnder != Audience.UNDEFINED) {
            val map: MutableMap<String, String> = HashMap()
            // CHILDREN sends coppa "1" and any other defined audience sends "0", while an
            // UNDEFINED audience sends no extras.
            val value = if (taggedAgeUnder == Audience.CHILDREN) "1"
            else "0"
            map.put("coppa", value)
            interstitial.setExtras(map)
        }
        return interstitial
    }

    override fun showAd() {
        // This assumes an earlier request created the interstitial. Calling it before that, or
        // after disposeAd, throws a NullPointerException at the !!.
        interstitial!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        // The next request builds a fresh interstitial through createInterstitial.
        interstitial = null
    }

    private class InterstitialListener(
        private val outer: InMobiInterstitialAgent,
        val bidding: InMobiBiddingUnit?
    ) : InterstitialAdEventListener() {

        override fun onAdLoadSucceeded(ad: InMobiInterstitial, info: AdMetaInfo) {
            outer.onAdLoaded()
        }

        override fun onAdClicked(ad: InMobiInterstitial, params: MutableMap<Any, Any>) {
            outer.onAdClicked()
        }

        override fun onAdDisplayed(ad: InMobiInterstitial, info: AdMetaInfo) {
            outer.onAdShown()
        }

        override fun onAdDismissed(ad: InMobiInterstitial) {
            outer.onAdClosed()
        }

        override fun onAdDisplayFailed(ad: InMobiInterstitial) {
            // InMobi gives no reason for a display failure here, so a fixed "Internal" message is
            // reported.
            outer.showFailed("Internal")
        }

        override fun onAdLoadFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            InMobiErrorHandler.reportStatus(outer, status)
        }

        override fun onRewardsUnlocked(ad: InMobiInterstitial, rewards: MutableMap<Any, Any>) {
            // For rewarded placements, unlocking the reward is reported as completion of the ad.
            outer.onAdCompleted()
        }

        // Bidding Section
        override fun onAdFetchSuccessful(ad: InMobiInterstitial, info: AdMetaInfo) {
            // Fetch callbacks are ignored when no bidding unit is attached.
            bidding?.onFetchSucceeded(outer, info)
        }

        override fun onAdFetchFailed(ad: InMobiInterstitial, status: InMobiAdRequestStatus) {
            bidding?.onFetchFailed(outer, status)
        }

    }
}
