/*
 * Connects the mediation framework to the MoPub SDK: it picks an ad unit ID for SDK setup, starts
 * the SDK, and creates banner, interstitial and rewarded agents. Initialization goes from initMain
 * to run() and then to the SDK's onInitializationFinished callback, and each step can end in
 * onInitialized. The adapter is also the single rewarded listener. It therefore keeps rewarded
 * agents in a map keyed by unit ID and forwards each rewarded callback to the matching agent.
 */
package com.cleversolutions.adapters.mopub

import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubRewardedAdListener
import com.mopub.mobileads.MoPubRewardedAds

/**
 * MoPub library version 5.18.0
 */
class MoPubAdapter : MediationAdapter("MoPub"),
	SdkInitializationListener,
	MoPubRewardedAdListener,
	Runnable {

	companion object {
		const val ADAPTER_VERSION = "5.18.0"

		/**
		 * Builds the keyword string that all three agents share, or returns an empty string when
		 * no targeting is set, which the agents treat as sending only gmext. Examples: age 25 with
		 * gender 2 gives "gmext,m_age:25,m_gender:f", age 0 with gender 1 gives
		 * "gmext,,m_gender:m", and nothing set gives "".
		 */
		@MainThread
		fun buildKeywords(): String {
			val keywords = StringBuilder("gmext").append(',')
			var hasTargeting = false

			CAS.targetingOptions.let {
				// A known location only marks targeting as present and appends nothing here; the
				// rewarded agent sends the location separately.
				if (it.location != null) {
					hasTargeting = true
				}
				if (it.age > 0) {
					keywords.append("m_age:${it.age}")
					hasTargeting = true
				}
				// The separator is appended even when no age is written, so the gender entry
				// always follows the second comma.
				keywords.append(',')
				if (it.gender == 1) {
					keywords.append("m_gender:m")
					hasTargeting = true
				} else if (it.gender == 2) {
					keywords.append("m_gender:f")
					hasTargeting = true
				}
			}

			return if (hasTargeting) keywords.toString() else ""
		}
	}

	override fun getVersionAndVerify(): String {
		return getConstValue("com.mopub.common.MoPub", "SDK_VERSION")
	}

	override fun getRequiredVersion() = ADAPTER_VERSION

	/**
	 * Fills appID only when it is unset. Demo mode uses the placeholder; otherwise the first
	 * non-empty of inter_Id, banner_Id and reward_Id is taken. If all three are empty, appID stays
	 * empty and initMain reports a failure.
	 */
	override fun prepareSettings(info: MediationInfo) {
		if (appID.isEmpty()) {
			if (info.isDemo) {
				appID = "YOUR_MOPUB_BANNER_AD_UNIT_ID"
			} else {
				val settings = info.readSettings()
				appID = settings.optString("inter_Id")
				if (appID.isNotEmpty()) return
				appID = settings.optString("banner_Id")
				if (appID.isNotEmpty()) return
				appID = settings.optString("reward_Id")
			}
		}
	}

	override fun initMain() {
		if (settings.taggedAudience == Audience.CHILDREN) {
			return onInitialized(false, "Not allowed to tagged for children apps")
		}

		// When the SDK is already running, only the rewarded listener needs registering, because
		// setRewardedAdListener takes one listener and this adapter must receive those callbacks.
		if (MoPub.isSdkInitialized()) {
			MoPubRewardedAds.setRewardedAdListener(this)
			return onInitialized(true, "")
		}
		if (appID.isEmpty()) {
			return onInitialized(false, "Missing or Invalid MoPub Ad Unit ID")
		}
		contextService.activity
		// Passes this adapter as a Runnable to CASHandler.main; run() then starts the SDK, and
		// success arrives in onInitializationFinished.
		CASHandler.main(this)
	}

	/**
	 * Uses appID as the ad unit for SdkConfiguration and enables debug logging only in debug mode.
	 * Any exception thrown here is reported as a failed initialization with its text.
	 */
	override fun run() {
		try {
			MoPub.initializeSdk(
				contextService.activity,
				SdkConfiguration.Builder(appID)
					.withLogLevel(if (settings.debugMode) MoPubLog.LogLevel.DEBUG else MoPubLog.LogLevel.NONE)
					.build(), this)
		} catch (t: Throwable) {
			onInitialized(false, t.toString())
		}
	}

	/**
	 * Registers the rewarded listener only once the SDK is ready, then reports success.
	 */
	override fun onInitializationFinished() {
		MoPubRewardedAds.setRewardedAdListener(this)
		onInitialized(true, "")
	}

	/**
	 * Medium rectangles use the banner_mrecId unit and every other size uses banner_Id, with
	 * placeholder IDs as defaults.
	 */
	override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
		return MoPubBannerAgent(
			if (size == AdSize.MEDIUM_RECTANGLE)
				info.getString("banner_mrecId", "YOUR_MOPUB_MREC_AD_UNIT_ID", null)
			else
				info.getString("banner_Id", "YOUR_MOPUB_BANNER_AD_UNIT_ID", null)
		)
	}

	override fun initInterstitial(info: MediationInfo): MediationAgent {
		return MoPubInterstitialAgent(
			info.getString("inter_Id", "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID", null)
		)
	}

	override fun initRewarded(info: MediationInfo): MediationAgent {
		val agent = MoPubRewardedAgent(
			info.getString("reward_Id", "YOUR_MOPUB_REWARDED_AD_UNIT_ID", null)
		)
		// The map is written on the main thread. A callback for a unit that is not yet registered
		// is ignored, and a second agent with the same unit replaces the first.
		CASHandler.main {
			agents[agent.getUnitId()] = agent
		}
		return agent
	}

	/**
	 * Rewarded agents keyed by unit ID; only initRewarded adds entries and nothing removes them.
	 */
	private val agents: MutableMap<String, MoPubRewardedAgent> = mutableMapOf()

	override fun onRewardedAdLoadSuccess(adUnitId: String) {
		agents[adUnitId]?.onAdLoaded()
	}

	override fun onRewardedAdLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
		agents[adUnitId]?.onAdFailedToLoad(errorCode.name)
	}

	override fun onRewardedAdStarted(adUnitId: String) {
		agents[adUnitId]?.onAdShown()
	}

	override fun onRewardedAdShowError(adUnitId: String, errorCode: MoPubErrorCode) {
		agents[adUnitId]?.showFailed(errorCode.name)
	}

	override fun onRewardedAdClicked(adUnitId: String) {
		agents[adUnitId]?.onAdClicked()
	}

	override fun onRewardedAdClosed(adUnitId: String) {
		agents[adUnitId]?.onAdClosed()
	}

	/**
	 * One completion can cover several unit IDs, so each registered agent among them is told; the
	 * reward value itself is not passed on.
	 */
	override fun onRewardedAdCompleted(adUnitIds: Set<String>, reward: MoPubReward) {
		for (adUnitId in adUnitIds) {
			agents[adUnitId]?.onAdCompleted()
		}
	}
}
