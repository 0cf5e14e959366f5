/*
 * Wraps AppLovin's incentivized interstitial as a rewarded mediation agent. Each requestAd creates
 * a new AppLovinIncentivizedInterstitial, for the default or the given zone, and preloads it with
 * this agent as load listener. isAdCached then also asks that instance whether it is ready to
 * display. showAd passes this agent as the playback, display and click listener, so playback end,
 * display, click and hide reach the base class events below. Completion is reported through
 * onAdCompleted only when the video is fully watched.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class ApplovinRewardedInterstitialAgent(private val zone: String, private val sdk: AppLovinSdk)
    : MediationAgent(), AppLovinAdVideoPlaybackListener, AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

    override val versionInfo: String
        get() = AppLovinSdk.VERSION

    /**
     * Replaced on each request and cleared on dispose; showAd needs a prior requestAd.
     */
    private var rewardedAd: AppLovinIncentivizedInterstitial? = null

    override fun requestAd() {
        rewardedAd = if (zone.isEmpty()) {
            AppLovinIncentivizedInterstitial.create(sdk)
        } else {
            AppLovinIncentivizedInterstitial.create(zone, sdk)
        }
        rewardedAd?.preload(this)
    }

    override val isAdCached: Boolean
        get() {
        // Readiness comes from the SDK instance, not from a stored ad.
        return super.isAdCached && rewardedAd?.isAdReadyToDisplay == true
    }

    override fun showAd() {
        // The null second argument leaves the reward listener unset, so completion comes from
        // videoPlaybackEnded instead.
        rewardedAd!!.show(context, null, this, this, this)
    }

    override fun disposeAd() {
        super.disposeAd()
        rewardedAd = null
    }

    /**
     * The ad object is not kept, because the SDK instance holds it for showing.
     */
    override fun adReceived(ad: AppLovinAd?) {
        onAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        AppLovinErrorMapper.reportLoadError(this, errorCode)
    }

    override fun videoPlaybackBegan(ad: AppLovinAd?) {}

    /**
     * A partial view, for example percentViewed 80 with fullyWatched false, reports nothing, so no
     * completion is sent.
     */
    override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
        if (fullyWatched) {
            onAdCompleted()
        }
    }

    override fun adClicked(ad: AppLovinAd?) {
        onAdClicked()
    }

    override fun adHidden(ad: AppLovinAd?) {
        onAdClosed()
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        onAdShown()
    }
}
