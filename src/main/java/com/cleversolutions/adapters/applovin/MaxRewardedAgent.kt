/*
 * Wraps an AppLovin MAX rewarded ad, taking unit id and SDK from the AppLovinBiddingUnit.
 * requestAd obtains the instance through MaxRewardedAd.getInstance with the current activity,
 * registers this agent as listener and loads. Load results go to the base class and then to the
 * unit. showAd first updates the activity used for showing. Only onUserRewarded reports
 * completion, while the video started and completed callbacks do nothing.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class MaxRewardedAgent(private val unit: AppLovinBiddingUnit)
    : MediationAgent(), MaxRewardedAdListener {

    override val versionInfo: String
        get() = AppLovinSdk.VERSION

    private var rewardedAd: MaxRewardedAd? = null

    override fun requestAd() {
        // The instance comes from the getInstance factory rather than a constructor, and this
        // agent is set as its listener on every request.
        val instance = MaxRewardedAd.getInstance(unit.unitId, unit.sdk, findActivity())
        instance.setListener(this)
        rewardedAd = instance
        instance.loadAd()
    }

    override fun isAdCached(): Boolean {
        // Both the base class check and MAX readiness must hold.
        return super.isAdCached() && rewardedAd?.isReady == true
    }

    override fun showAd() {
        // Points MAX at the activity current at show time, which may differ from the one used when
        // loading.
        MaxRewardedAd.updateActivity(findActivity())
        rewardedAd!!.showAd()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        onAdLoaded()
        // The base class hears of the load before the unit's handleLoadedAd gets the MaxAd.
        unit.handleLoadedAd(this, ad)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        onAdFailedToLoad(error?.message)
        unit.handleLoadFailure(this, adUnitId, error)
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        onAdShown()
    }

    override fun onAdHidden(ad: MaxAd?) {
        onAdClosed()
    }

    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    override fun onRewardedVideoStarted(ad: MaxAd?) {}

    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
        // The amount and type in reward are not read; any reward callback counts as completion.
        onAdCompleted()
    }

    override fun onRewardedVideoCompleted(ad: MaxAd?) {}

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        val code = error?.code
        val message = error?.message
        // A display failure is a show failure, reported as code and message joined by " : ".
        showFailed("$code : $message")
    }
}
