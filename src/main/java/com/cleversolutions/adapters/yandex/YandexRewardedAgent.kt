/*
 * Wraps one Yandex rewarded ad in the mediation agent contract: requestAd leads to
 * onRequestMainThread, which creates a RewardedAd for the placement, makes this agent its listener
 * and loads it with targeting read from CAS.targetingOptions. SDK callbacks come back as mediation
 * events: a granted reward is reported as onAdCompleted, and leaving the app is reported as a
 * click. The rewardedAd field is the only state. Dispose, a failed load and dismissal all destroy
 * it and null it, so isAdCached stays false until a new request.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

internal class YandexRewardedAgent(private val placement: String) : MediationAgent(),
    RewardedAdEventListener {

    override val versionInfo: String
        get() = MobileAds.getLibraryVersion()
    private var rewardedAd: RewardedAd? = null

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        rewardedAd = RewardedAd(contextService.context).apply {
            setBlockId(placement)
            setRewardedAdEventListener(this@YandexRewardedAgent)
            val request = AdRequest.Builder()
            val data = CAS.targetingOptions
            if (data.age > 0) request.setAge("${data.age}")
            if (data.gender == 1) request.setGender("male")
            else if (data.gender == 2) request.setGender("female")
            data.location?.let { request.setLocation(it) }

            loadAd(request.build())
        }
    }

    /**
     * The checks run in order and stop at the first false, so the loaded flag is queried only when
     * the base check passes and a network is connected.
     */
    override fun isAdReady() =
        super.isAdReady() && CASHandler.isNetworkConnected() && checkAdReadyMainThread()

    override fun isAdReadyMainThread() = rewardedAd?.isLoaded ?: false

    override val isAdCached: Boolean
        get() = super.isAdCached && rewardedAd != null

    override fun showAd() {
        rewardedAd!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // The target arrives untyped, so only a RewardedAd is destroyed here.
        if (target is RewardedAd) {
            target.destroy()
        }
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(rewardedAd)
        rewardedAd = null
        if (error.code == 4) onAdFailedToLoad("No Fill")
        else onAdFailedToLoad(error.description)
    }

    override fun onLeftApplication() {
        onAdClicked()
    }

    override fun onReturnedToApplication() {}

    override fun onRewarded(reward: Reward) {
        onAdCompleted()
    }

    override fun onAdDismissed() {
        destroyMainThread(rewardedAd)
        rewardedAd = null
        onAdClosed()
    }

}
