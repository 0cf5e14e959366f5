/*
 * Loads and shows MoPub rewarded ads by unit ID through the SDK's static rewarded API. It has no
 * listener of its own, because MoPubAdapter forwards rewarded callbacks to it using the ID from
 * getUnitId.
 */
package com.cleversolutions.adapters.mopub

import android.app.Activity
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.mopub.mobileads.MoPubRewardedAdManager
import com.mopub.mobileads.MoPubRewardedAdManager.RequestParameters
import com.mopub.mobileads.MoPubRewardedAds

/**
 * MoPub library version 5.18.0
 */
internal class MoPubRewardedAgent(private val unit: String) : MediationAgent() {

	/**
	 * Hands the agent's context to MoPub before loading and showing, but only when that context is
	 * an Activity.
	 */
	private fun updateActivity() {
		(context as? Activity)?.let {
			MoPubRewardedAdManager.updateActivity(it)
		}
	}

	override fun requestAd() {
		requestMainThread()
	}

	override fun onRequestMainThread() {
		updateActivity()
		val location = CAS.targetingOptions.location
		val keywords = MoPubAdapter.buildKeywords()
		// The location is sent with every request, and the keywords are split as in the other
		// agents.
		val options = if (keywords.isEmpty()) {
			RequestParameters("gmext", "", location)
		} else {
			RequestParameters("", keywords, location)
		}
		MoPubRewardedAds.loadRewardedAd(unit, options)
	}

	override fun isAdReady(): Boolean {
		// Readiness also asks the SDK whether this unit holds a loaded ad.
		return super.isAdReady() && MoPubRewardedAds.hasRewardedAd(unit)
	}

	override fun showAd() {
		updateActivity()
		MoPubRewardedAds.showRewardedAd(unit)
	}

	override val versionInfo: String
        get() = MoPubAdapter.ADAPTER_VERSION

	internal fun getUnitId() = unit
}
