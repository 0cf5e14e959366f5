/*
 * Wraps one MoPubInterstitial per request. Each load destroys the previous instance, builds a new
 * one on the found activity with the shared keywords, and forwards the SDK's load, show, click and
 * dismiss callbacks to the mediation framework. Readiness depends on both the framework state and
 * the instance's own isReady flag.
 */
package com.cleversolutions.adapters.mopub

import com.cleversolutions.ads.mediation.MediationAgent
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial
import com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener

/**
 * MoPub library version 5.18.0
 */
internal class MoPubInterstitialAgent(private val unit: String) : MediationAgent(),
	InterstitialAdListener {

	private var interstitial: MoPubInterstitial? = null

	override val versionInfo: String
        get() = MoPubAdapter.ADAPTER_VERSION

	override fun requestAd() {
		requestMainThread()
	}

	override fun onRequestMainThread() {
		try {
			// A failure while destroying the old instance is only logged, so the new load still
			// starts.
			interstitial?.destroy()
		} catch (t: Throwable) {
			warning("Destroy view error: $t")
		}
		val interstitial = MoPubInterstitial(findActivity(), unit)
		interstitial.setInterstitialAdListener(this)
		if (isDemo) interstitial.setTesting(true)

		// Same keyword split as the banner: the full string goes to userDataKeywords, or gmext
		// alone goes to keywords when no targeting is set.
		val keywords = MoPubAdapter.buildKeywords()
		if (keywords.isEmpty()) {
			interstitial.keywords = "gmext"
			interstitial.userDataKeywords = ""
		} else {
			interstitial.keywords = ""
			interstitial.userDataKeywords = keywords
		}

		this.interstitial = interstitial
		interstitial.load()
	}

	override fun isAdReady(): Boolean {
		// A missing instance counts as not ready.
		return super.isAdReady() && interstitial?.isReady ?: false
	}

	override val isAdCached: Boolean
        get() {
		return super.isAdCached && interstitial != null
	}

	override fun showAd() {
		// Assumes onRequestMainThread created the instance and disposeAd has not cleared it.
		interstitial!!.show()
	}

	override fun disposeAd() {
		super.disposeAd()
		// The instance is destroyed on the main thread and the field is cleared, so isAdCached
		// then reports false.
		destroyMainThread(interstitial)
		interstitial = null
	}

	override fun onDestroyMainThread(target: Any) {
		super.onDestroyMainThread(target)
		(target as? MoPubInterstitial)?.destroy()
	}

	override fun onInterstitialLoaded(interstitial: MoPubInterstitial?) {
		onAdLoaded()
	}

	override fun onInterstitialFailed(interstitial: MoPubInterstitial?, errorCode: MoPubErrorCode?) {
		onAdFailedToLoad(errorCode?.name)
	}

	override fun onInterstitialShown(interstitial: MoPubInterstitial?) {
		onAdShown()
	}

	override fun onInterstitialClicked(interstitial: MoPubInterstitial?) {
		onAdClicked()
	}

	override fun onInterstitialDismissed(interstitial: MoPubInterstitial?) {
		onAdClosed()
	}
}
