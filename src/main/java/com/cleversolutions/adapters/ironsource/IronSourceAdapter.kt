/*
 * Connects a mediation framework to IronSource's demand-only interstitial and rewarded video APIs.
 * prepareSettings gathers the app key and whether rewarded video is needed. initMain registers
 * lifecycle callbacks, the two listeners and privacy metadata, then hands this object to
 * CASHandler.main, whose run() sets the targeting segment and, through CASHandler.selft, calls
 * initISDemandOnly. Agents from initInterstitial and initRewarded are stored in maps keyed by ad
 * id, and every IronSource callback looks up its agent by that id to forward load, show, click,
 * close and reward events. Activity pause and resume are passed on to IronSource, except for
 * IronSource's own activities.
 */
package com.cleversolutions.adapters.ironsource

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSource.AD_UNIT
import com.ironsource.mediationsdk.IronSourceSegment
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.ContextProvider
import com.ironsource.mediationsdk.utils.IronSourceUtils

class IronSourceAdapter : MediationAdapter("IronSource"), ISDemandOnlyInterstitialListener,
	ISDemandOnlyRewardedVideoListener, Application.ActivityLifecycleCallbacks,
	LogListener, Runnable {

	override fun getVersionAndVerify(): String {
		return IronSourceUtils.getSDKVersion()
	}

	override fun getRequiredVersion(): String {
		return "7.1.9"
	}

	/**
	 * Decides whether REWARDED_VIDEO is passed to initISDemandOnly; once true it stays true.
	 */
	private var rewardEnabled = false

	override fun prepareSettings(info: MediationInfo) {
		// Only fills appID while it is still empty, so the first non-empty value kept is the one
		// used.
		if (appID.isEmpty()) appID = info.getString("appId", "IRONSOURCE_DEMO_APP_KEY", "")
		// Demo mode, or any settings that contain "reward_Id", turn rewarded video on; a later
		// call cannot turn it back off.
		if (!rewardEnabled) rewardEnabled = info.isDemo
				|| info.readSettings().has("reward_Id")
	}

	override fun initMain() {
		if (appID.isEmpty()) {
			// An empty key reports failure and skips all registration and SDK setup below.
			return onInitialized(false, "App Id is empty")
		}
		// Needed so that onActivityPaused and onActivityResumed receive activity events and
		// forward them to IronSource.
		contextService.activity.application.registerActivityLifecycleCallbacks(this)
		onDebugModeChanged(settings.debugMode)
		if (userID.isNotEmpty()) IronSource.setUserId(userID)
		IronSource.setISDemandOnlyInterstitialListener(this)
		IronSource.setISDemandOnlyRewardedVideoListener(this)
		// The "IS_ccpa" metadata takes precedence over settings: "0" sends do_not_sell "false",
		// and any other present value sends "true".
		var meta = getMetaData("IS_ccpa")
		if (meta != null) {
			IronSource.setMetaData("do_not_sell", if (meta == "0" ) "false" else "true")
		} else if (settings.ccpaStatus != CCPAStatus.UNDEFINED) {
			IronSource.setMetaData(
				"do_not_sell",
				if (settings.ccpaStatus == CCPAStatus.OPT_IN_SALE) "false" else "true"
			)
		}
		// Only CHILDREN marks the user as child-directed; any other defined audience sends
		// "false".
		if (settings.taggedAudience != Audience.UNDEFINED) {
			IronSource.setMetaData(
				"is_child_directed",
				if (settings.taggedAudience == Audience.CHILDREN) "true" else "false"
			)
		}
		// The "IS_gdpr" metadata overrides settings: only "1" grants consent, and any other
		// present value denies it.
		meta = getMetaData("IS_gdpr")
		if (meta != null) {
			IronSource.setConsent(meta == "1")
		} else if (settings.userConsent != ConsentStatus.UNDEFINED) {
			IronSource.setConsent(settings.userConsent == ConsentStatus.ACCEPTED)
		}
		// Initialization continues in run() once the handler executes this object.
		CASHandler.main(this)
	}

	override fun run() {
		try {
			val targeting = CAS.targetingOptions
			val segment = IronSourceSegment()
			// Tracks whether any field was filled, so that an empty segment is never sent.
			var anySet = false
			// An age of 0 is treated as unset.
			if (targeting.age != 0) {
				segment.age = targeting.age
				anySet = true
			}
			// Only gender codes 1 and 2 are mapped; any other value leaves gender unset.
			if (targeting.gender == 1) {
				segment.gender = "male"
				anySet = true
			} else if (targeting.gender == 2) {
				segment.gender = "female"
				anySet = true
			}
			if (anySet) IronSource.setSegment(segment)
		} catch (th: Throwable) {
			// A segment failure is only logged as a warning, and SDK init still goes ahead.
			warning("Set Segment failed: $th")
		}
		CASHandler.selft(Runnable {
			try {
				// Gives IronSource the current activity before init when one exists.
				contextService.activityOrNull?.let {
					ContextProvider.getInstance().updateActivity(it)
				}
				// With rewardEnabled false, only the interstitial unit is initialized, so rewarded
				// agents never get SDK loads.
				if (rewardEnabled) {
					IronSource.initISDemandOnly(
						contextService.application,
						appID,
						AD_UNIT.INTERSTITIAL,
						AD_UNIT.REWARDED_VIDEO
					)
				} else {
					IronSource.initISDemandOnly(
						contextService.application,
						appID,
						AD_UNIT.INTERSTITIAL
					)
				}
				// Success is reported as delayed instead of through onInitialized(true).
				onInitializeDelayed()
			} catch (th: Throwable) {
				// Any exception from init is reported as a failed initialization, with a fixed
				// message when it has none.
				onInitialized(false, th.localizedMessage ?: "Exception on init")
			}
		})
	}

	override fun onDebugModeChanged(enabled: Boolean) {
		IronSource.setAdaptersDebug(enabled)
		// setLogListener is called only when enabling, and onLog then forwards SDK messages to
		// log().
		if (enabled) {
			IronSource.setLogListener(this)
		}
	}

	/**
	 * Wraps one interstitial ad id; its events arrive through the adapter's listener methods via
	 * interstitialAgents.
	 */
	private class InterstitialAgent(
		val adId: String
	) : MediationAgent() {

		override val versionInfo: String
        get() {
			return IronSourceUtils.getSDKVersion()
		}

		override fun requestAd() {
			IronSource.loadISDemandOnlyInterstitial(findActivity(), adId)
		}

		override fun showAd() {
			(context as? Activity)?.let {
				ContextProvider.getInstance().updateActivity(it)
			}
			IronSource.showISDemandOnlyInterstitial(adId)
		}

		override fun isAdReady(): Boolean {
			// Ready requires the base state, a network connection and IronSource's own readiness
			// for this id.
			return super.isAdReady() && CASHandler.isNetworkConnected()
					&& IronSource.isISDemandOnlyInterstitialReady(adId)
		}
	}

	/**
	 * Same as InterstitialAgent, but uses IronSource's rewarded video calls for its ad id.
	 */
	private class RewardedAgent(
		val adId: String
	) : MediationAgent() {

		override val versionInfo: String
        get() {
			return IronSourceUtils.getSDKVersion()
		}

		override fun requestAd() {
			IronSource.loadISDemandOnlyRewardedVideo(findActivity(), adId)
		}

		override fun showAd() {
			(context as? Activity)?.let {
				ContextProvider.getInstance().updateActivity(it)
			}
			IronSource.showISDemandOnlyRewardedVideo(adId)
		}

		override fun isAdReady(): Boolean {
			return super.isAdReady() && CASHandler.isNetworkConnected()
					&& IronSource.isISDemandOnlyRewardedVideoAvailable(adId)
		}
	}

	override fun initInterstitial(info: MediationInfo): MediationAgent {
		// The map entry is added later on the main handler, so a callback that arrives first finds
		// no agent and does nothing; a repeated id replaces the earlier agent.
		val agent = InterstitialAgent(info.getString("inter_Id", "0", null))
		CASHandler.main(Runnable { interstitialAgents[agent.adId] = agent })
		return agent
	}

	override fun initRewarded(info: MediationInfo): MediationAgent {
		val agent = RewardedAgent(info.getString("reward_Id", "0", null))
		CASHandler.main(Runnable { rewardedAgents[agent.adId] = agent })
		return agent
	}

	/**
	 * Keys are nullable because the SDK callbacks pass String? ids; a null or unknown id simply
	 * finds no agent.
	 */
	private val interstitialAgents = mutableMapOf<String?, InterstitialAgent>()
	private val rewardedAgents = mutableMapOf<String?, RewardedAgent>()

	/**
	 * Tag and level are ignored; only a non-null message is logged.
	 */
	override fun onLog(tag: IronSourceLogger.IronSourceTag?, message: String?, level: Int) {
		message?.let { log(it) }
	}

	/** Invoked when an interstitial has been loaded.
	 */
	override fun onInterstitialAdReady(adId: String?) {
		interstitialAgents[adId]?.onAdLoaded()
	}

	/** Invoked when an interstitial has attempted to load but failed.
	 * @param error [IronSourceError] object which represents the reason of loading failure
	 */
	override fun onInterstitialAdLoadFailed(adId: String?, error: IronSourceError?) {
		reportLoadFailure(interstitialAgents[adId], error)
	}

	/** Invoked when the ad is visible to the user and ready to receive user actions.
	 */
	override fun onInterstitialAdOpened(adId: String?) {
		interstitialAgents[adId]?.onAdShown()
	}

	/** Invoked when the user clicks on the ad.
	 */
	override fun onInterstitialAdClicked(adId: String?) {
		interstitialAgents[adId]?.onAdClicked()
	}

	/** Invoked when the interstitial ad closed.
	 */
	override fun onInterstitialAdClosed(adId: String?) {
		interstitialAgents[adId]?.onAdClosed()
	}

	override fun onInterstitialAdShowFailed(adId: String?, error: IronSourceError?) {
		// A null error is reported as "Empty error".
		interstitialAgents[adId]?.showFailed(error?.errorMessage ?: "Empty error")
	}

	/**
	 * Invoked when the Rewarded Video ad has loaded successfully.
	 */
	override fun onRewardedVideoAdLoadSuccess(adId: String?) {
		rewardedAgents[adId]?.onAdLoaded()
	}

	/**
	 * Invoked when the Rewarded Video ad has failed to load.

	 * @param error [IronSourceError] object which represents the reason of load failure
	 */
	override fun onRewardedVideoAdLoadFailed(adId: String?, error: IronSourceError?) {
		reportLoadFailure(rewardedAgents[adId], error)
	}

	/** Invoked when the video ad opens and ready to use.
	 */
	override fun onRewardedVideoAdOpened(adId: String?) {
		rewardedAgents[adId]?.onAdShown()
	}

	/** Invoked when the video ad is clicked.
	 */
	override fun onRewardedVideoAdClicked(adId: String?) {
		rewardedAgents[adId]?.onAdClicked()
	}

	/** Invoked when the video ad closed.
	 */
	override fun onRewardedVideoAdClosed(adId: String?) {
		rewardedAgents[adId]?.onAdClosed()
	}

	/** Invoked when the user completed the video and should be rewarded
	 */
	override fun onRewardedVideoAdRewarded(adId: String?) {
		// onAdCompleted is the point where the rewarded user is credited.
		rewardedAgents[adId]?.onAdCompleted()
	}

	override fun onRewardedVideoAdShowFailed(adId: String?, error: IronSourceError?) {
		rewardedAgents[adId]?.showFailed(error?.errorMessage ?: "Empty error")
	}

	override fun onActivityPaused(activity: Activity) {
		runCatching {
			// Activities whose localClassName starts with "com.ironsource.sdk." are skipped; any
			// exception is logged under the "CAS" tag and never rethrown.
			if (!activity.localClassName.startsWith("com.ironsource.sdk."))
				IronSource.onPause(activity)
		}.onFailure { Log.e("CAS", "Catch " + "IronSource" + ":" + it.javaClass.name, it) }
	}

	override fun onActivityResumed(activity: Activity) {
		runCatching {
			// The same filter as onActivityPaused, so IronSource's own activities are not resumed
			// through this path.
			if (!activity.localClassName.startsWith("com.ironsource.sdk."))
				IronSource.onResume(activity)
		}.onFailure { Log.e("CAS", "Catch " + "IronSource" + ":" + it.javaClass.name, it) }
	}

	override fun onActivityStarted(activity: Activity) {}

	override fun onActivityDestroyed(activity: Activity) {}

	override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}

	override fun onActivityStopped(activity: Activity) {}

	override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

	// Maps IronSource load error codes to a message and retry delay
	private fun reportLoadFailure(agent: MediationAgent?, error: IronSourceError?) {
		// Failures for ids with no registered agent are dropped.
		if (agent == null) return
		// Example: code 600 reports the SDK message with 10.0f, while a null error falls to else
		// and passes a null message with no delay argument.
		when (error?.errorCode) {
			1004 -> agent.onAdFailedToLoad("Empty Waterfall", 180.0f)
			508 -> agent.onAdFailedToLoad("Init failed", 360.0f)
			509, 510, 606, 610 -> agent.onAdFailedToLoad("No Fill")
			527, 506 -> agent.onAdFailedToLoad(error?.errorMessage, 180.0f)
			520 -> agent.onAdFailedToLoad("No Internet")
			600 -> agent.onAdFailedToLoad(error?.errorMessage, 10.0f)
			else -> agent.onAdFailedToLoad(error?.errorMessage)
		}
	}
}
