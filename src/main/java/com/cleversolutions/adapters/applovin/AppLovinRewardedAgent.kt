/*
 * Loads and shows a MAX rewarded ad for an AppLovinBiddingUnit. Load outcomes go to the unit for
 * pricing. Display callbacks become shown, closed, clicked and show-failed events, and the reward
 * callback marks the ad completed.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.cleversolutions.ads.mediation.MediationAgent

class AppLovinRewardedAgent(private val unit: AppLovinBiddingUnit) : MediationAgent(), MaxRewardedAdListener {

    private var rewardedAd: MaxRewardedAd? = null

    override fun requestAd() {
        // MaxRewardedAd.getInstance returns one shared object per ad unit ID, unlike the
        // interstitial agent, which builds a new ad on every request.
        val ad = MaxRewardedAd.getInstance(unit.getUnitId(), unit.getSdk(), findActivity())
        ad.setListener(this)
        rewardedAd = ad
        ad.loadAd()
    }

    override fun isAdReady(): Boolean {
        return super.isAdReady() && rewardedAd?.isReady == true
    }

    override fun showAd() {
        // The activity is updated before showing, because the shared instance may still hold the
        // activity that was current when it loaded.
        MaxRewardedAd.updateActivity(findActivity())
        rewardedAd!!.showAd()
    }

    override fun onAdLoaded(ad: MaxAd?) {
        unit.handleLoadedAd(this, ad)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        unit.handleLoadFailed(this, adUnitId, error)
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

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        showFailed("${error?.code} : ${error?.message}")
    }

    /**
     * Completion is signalled on the reward callback rather than on video completion, whose
     * handler does nothing.
     */
    override fun onUserRewarded(ad: MaxAd?, reward: MaxReward?) {
        onAdCompleted()
    }

    override fun onRewardedVideoStarted(ad: MaxAd?) {
    }

    override fun onRewardedVideoCompleted(ad: MaxAd?) {

    }
}
