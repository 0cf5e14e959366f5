/*
 * Runs the same load, readiness and dispose cycle as the interstitial for a rewarded video. Shown
 * is reported from onLoggingImpression, completion from onRewardedVideoCompleted, and closing
 * destroys the ad. isAdCached also requires a live ad object.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.mediation.MediationAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAd.RewardedVideoAdLoadConfigBuilder
import com.facebook.ads.RewardedVideoAdListener

class AudienceNetworkRewardedAgent(
    private val placementId: String,
    private val bid: String?
) : MediationAgent(), RewardedVideoAdListener {

    private var rewardedVideoAd: RewardedVideoAd? = null

    override val versionInfo: String
        get() = "6.6.0"

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val rewardedVideoAd = RewardedVideoAd(findActivity(), placementId)
        this.rewardedVideoAd = rewardedVideoAd
        val builder: RewardedVideoAdLoadConfigBuilder = rewardedVideoAd.buildLoadAdConfig()
            .withAdListener(this)
        bid?.let {
            builder.withBid(it)
            warning("Request with bid: $it")
        }
        rewardedVideoAd.loadAd(builder.build())
    }

    override fun isAdReady() =
        super.isAdReady() && checkAdReadyMainThread()

    override fun isAdReadyMainThread(): Boolean {
        val rewardedAd = rewardedVideoAd
        return rewardedAd != null && rewardedAd.isAdLoaded && !rewardedAd.isAdInvalidated
    }

    /**
     * Cached only while an ad object exists, that is, from a request until an error, close or
     * dispose.
     */
    override val isAdCached: Boolean
        get() =
        super.isAdCached && rewardedVideoAd != null

    override fun showAd() {
        // Throws when no ad is held, so it must follow a successful readiness check.
        rewardedVideoAd!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is RewardedVideoAd) {
            target.destroy()
        }
    }

    // ==========================
    // RewardedVideoAd callbacks:
    // ==========================

    override fun onError(ad: Ad?, adError: AdError?) {
        // The failed ad is destroyed before reporting.
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
        if (adError == null) {
            onAdFailedToLoad("Error is NULL")
        } else {
            onAdFailedToLoad(adError.errorMessage + " Code " + adError.errorCode, 180f)
        }
    }

    override fun onAdLoaded(ad: Ad?) {
        onAdLoaded()
    }

    override fun onAdClicked(ad: Ad?) {
        onAdClicked()
    }

    /**
     * Here the impression, not a display callback, marks the ad as shown.
     */
    override fun onLoggingImpression(ad: Ad?) {
        onAdShown()
    }

    override fun onRewardedVideoCompleted() {
        // Completion of the video is forwarded as ad completion.
        onAdCompleted()
    }

    override fun onRewardedVideoClosed() {
        // The ad is destroyed before the close is reported, so readiness and caching turn false.
        destroyMainThread(rewardedVideoAd)
        rewardedVideoAd = null
        onAdClosed()
    }

}
