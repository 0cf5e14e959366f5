/*
 * Wraps a myTarget interstitial for mediation. requestAd hands the work to the main thread, which
 * destroys any previous ad, builds and targets a new one, then loads it from bid markup or by slot
 * id. Readiness also needs the SDK ad to report an ad source, while caching only needs an ad
 * object to exist. showAd sends the bid win notice before showing. The SDK callbacks map onto the
 * load, failure, show, click and close events.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.my.target.ads.InterstitialAd

class MyTargetInterstitialAgent(
	private val slotId: Int,
	private val bidUnit: MyTargetBidUnit?
) : MediationAgent(), InterstitialAd.InterstitialAdListener {

	private var interstitialAd: InterstitialAd? = null

	override val versionInfo: String
		get() = "5.13.3"

	override fun requestAd() {
		requestMainThread()
	}

	override fun onRequestMainThread() {
		try {
			// The old ad is destroyed before the new one replaces it; errors there are only
			// logged.
			interstitialAd?.destroy()
		} catch (e: Throwable) {
			warning("On destroy error: $e")
		}
		val context = contextService.context
		val internalAd = InterstitialAd(slotId, context).apply {
			listener = this@MyTargetInterstitialAgent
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
		interstitialAd = internalAd
		bidUnit?.adMarkup?.let {
			log("Load with bid: $it")
			internalAd.loadFromBid(it)
		} ?: internalAd.load()
	}

	override fun isAdReady(): Boolean {
		return super.isAdReady() && interstitialAd?.adSource != null
	}

	override val isAdCached: Boolean
        get() {
		return super.isAdCached && interstitialAd != null
	}

	override fun showAd() {
		bidUnit?.fireWinNotice()
		// This must only run while interstitialAd is set, that is after a request and before
		// disposeAd.
		interstitialAd!!.show(findActivity())
	}

	override fun disposeAd() {
		super.disposeAd()
		// The ad is destroyed through the main-thread helper, and clearing the reference makes
		// isAdCached false.
		destroyMainThread(interstitialAd)
		interstitialAd = null
	}

	override fun onDestroyMainThread(target: Any) {
		super.onDestroyMainThread(target)
		(target as? InterstitialAd)?.destroy()
	}

	override fun onLoad(ad: InterstitialAd) {
		onAdLoaded()
	}

	override fun onNoAd(error: String, ad: InterstitialAd) {
		onAdFailedToLoad(error)
	}

	override fun onDisplay(ad: InterstitialAd) {
		onAdShown()
	}

	override fun onClick(ad: InterstitialAd) {
		onAdClicked()
	}

	/**
	 * Video completion sends no event for interstitials.
	 */
	override fun onVideoCompleted(ad: InterstitialAd) {}

	override fun onDismiss(ad: InterstitialAd) {
		onAdClosed()
	}
}
