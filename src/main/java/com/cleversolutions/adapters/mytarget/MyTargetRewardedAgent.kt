/*
 * Wraps a myTarget rewarded ad for mediation, in the same way as the interstitial agent. Each
 * request destroys the previous ad on the main thread, builds a new targeted one and loads it from
 * bid markup or by slot id. Readiness needs both the base state and an ad source, while caching
 * needs only an ad object. showAd sends the bid win notice first. A reward callback becomes the
 * completion event, next to the load, failure, show, click and close events.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd

class MyTargetRewardedAgent(
	private val slotId: Int,
	private val bidUnit: MyTargetBidUnit?
) : MediationAgent(), RewardedAd.RewardedAdListener {

	private var rewardedAd: RewardedAd? = null

	override val versionInfo: String
		get() = "5.13.3"

	override fun requestAd() {
		requestMainThread()
	}

	override fun onRequestMainThread() {
		try {
			// The old ad is destroyed before the new one replaces it; errors there are only
			// logged.
			rewardedAd?.destroy()
		} catch (e: Throwable) {
			warning("On destroy error: $e")
		}
		val context = contextService.context
		val internalAd = RewardedAd(slotId, context).apply {
			listener = this@MyTargetRewardedAgent
			mediationEnabled = false
			val params = customParams
			val options = CAS.targetingOptions
			params.age = options.age
			// Gender 1 and 2 are passed through, anything else becomes -1
			params.gender = when (options.gender) {
				1 -> 1
				2 -> 2
				else -> -1
			}
		}
		rewardedAd = internalAd
		bidUnit?.adMarkup?.let {
			log("Load with bid: $it")
			internalAd.loadFromBid(it)
		} ?: internalAd.load()
	}

	override fun isAdReady(): Boolean {
		return super.isAdReady() && rewardedAd?.adSource != null
	}

	override val isAdCached: Boolean
        get() {
		return super.isAdCached && rewardedAd != null
	}

	override fun showAd() {
		bidUnit?.fireWinNotice()
		// This must only run while rewardedAd is set, that is after a request and before
		// disposeAd.
		rewardedAd!!.show(findActivity())
	}

	override fun disposeAd() {
		super.disposeAd()
		// The ad is destroyed through the main-thread helper, and clearing the reference makes
		// isAdCached false.
		destroyMainThread(rewardedAd)
		rewardedAd = null
	}

	override fun onDestroyMainThread(target: Any) {
		super.onDestroyMainThread(target)
		(target as? RewardedAd)?.destroy()
	}

	override fun onLoad(ad: RewardedAd) {
		onAdLoaded()
	}

	override fun onNoAd(error: String, ad: RewardedAd) {
		onAdFailedToLoad(error)
	}

	override fun onDisplay(ad: RewardedAd) {
		onAdShown()
	}

	override fun onClick(ad: RewardedAd) {
		onAdClicked()
	}

	override fun onReward(reward: Reward, ad: RewardedAd) {
		// A reward is reported as completion, and the Reward contents are not read.
		onAdCompleted()
	}

	override fun onDismiss(ad: RewardedAd) {
		onAdClosed()
	}
}
