/*
 * Sets up the myTarget SDK as one mediation network and creates its ad agents. prepareSettings
 * copies sspId and appID from the settings JSON. initMain sets debug mode and privacy flags,
 * initialises the SDK and keeps its bidder token. The initBanner, initInterstitial and
 * initRewarded methods read slot ids from the mediation info and build agents with no bid unit.
 * initBidding instead picks a bidding slot from the settings and wraps it in a MyTargetBidUnit
 * that receives this adapter.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy

class MyTargetAdapter : MediationAdapter("myTarget") {

	/**
	 * Return SDK Bidder Token Response or empty if not ready
	 */
	var bidderToken: String = ""
		private set

	/**
	 * This default is kept when the settings have no sspId key or the info is demo.
	 */
	var sspId = 129
		private set

	init {
		// Instance is created and discarded
		MyTargetManager()
	}

	override fun prepareSettings(info: MediationInfo) {
		// Demo info skips the settings, so sspId and appID keep their current values.
		if (!info.isDemo) {
			val json = info.readSettings()
			sspId = json.optInt("sspId", sspId)
			appID = json.optString("appId", appID)
		}
	}

	override fun initMain() {
		// Debug mode is set before the privacy flags and before initSdk, so the SDK already has it
		// when it starts.
		onDebugModeChanged(settings.debugMode)

		// A manual MT_ccpa value overrides settings.ccpaStatus; "0" (not opted out) means consent,
		// and status 0 leaves the SDK untouched.
		val ccpaManual = getMetaData("MT_ccpa")
		if (ccpaManual != null) {
			MyTargetPrivacy.setCcpaUserConsent(ccpaManual == "0")
		} else {
			val consent = settings.ccpaStatus
			if (consent != CCPAStatus.UNDEFINED) {
				MyTargetPrivacy.setCcpaUserConsent(consent == CCPAStatus.OPT_IN_SALE)
			}
		}

		// A manual MT_gdpr value overrides settings.userConsent; "1" means consent, and 0 sends
		// nothing.
		val gdprManual = getMetaData("MT_gdpr")
		if (gdprManual != null) {
			MyTargetPrivacy.setUserConsent(gdprManual == "1")
		} else {
			val consent = settings.userConsent
			if (consent != ConsentStatus.UNDEFINED) {
				MyTargetPrivacy.setUserConsent(consent == ConsentStatus.ACCEPTED)
			}
		}

		// Only a defined audience is sent: CHILDREN marks the user as age restricted, and any
		// other defined audience clears the flag.
		if (settings.taggedAudience != Audience.UNDEFINED) {
			MyTargetPrivacy.setUserAgeRestricted(settings.taggedAudience == Audience.CHILDREN)
		}

		val context = contextService.context
		// The token is read right after initSdk with the same context, and initialisation is
		// reported as a success with empty error text whatever the token is.
		MyTargetManager.initSdk(context)
		bidderToken = MyTargetManager.getBidderToken(context)

		onInitialized(true, "")
	}

	override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
		// The banner height picks the slot key. Heights above 249 read the MREC key and 90 to 249
		// read the leaderboard key; lower heights fall straight to the standard slot. For example,
		// height 90 reads banner_LeadID, and a result of 0 falls back to banner_SlotID.
		var id = when {
			size.height > 249 -> info.getInt("banner_MrecID", 64525, 0)
			size.height > 89 -> info.getInt("banner_LeadID", 81624, 0)
			else -> 0
		}
		if (id == 0) {
			id = info.getInt("banner_SlotID", 7250, null)
		}
		// Agents built here have no bid unit, so they always load by slot id.
		return MyTargetBannerAgent(id, null)
	}

	override fun initInterstitial(info: MediationInfo): MediationAgent {
		val id = info.getInt("inter_SlotID", 10138, null)
		return MyTargetInterstitialAgent(id, null)
	}

	override fun initRewarded(info: MediationInfo): MediationAgent {
		val id = info.getInt("reward_SlotID", 45101, null)
		return MyTargetRewardedAgent(id, null)
	}

	override fun onDebugModeChanged(debugMode: Boolean) {
		MyTargetManager.setDebugMode(debugMode)
	}

	override fun getRequiredVersion(): String {
		return "5.13.3"
	}

	override fun getVersionAndVerify(): String {
		return getConstValue("com.my.target.common.MyTargetVersion", "VERSION")
	}

	override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
		if (info.isDemo) return null
		val json = info.readSettings()
		// Bidding slots come straight from the settings JSON, where optInt turns a missing key
		// into 0. A null size or a banner height under 50 also gives 0.
		val slotId = when (type) {
			AdTypeFlags.Interstitial -> json.optInt("inter_rtb")
			AdTypeFlags.Rewarded -> json.optInt("reward_rtb")
			AdTypeFlags.Banner -> when {
				size?.height == null -> 0
				size.height > 249 -> json.optInt("banner_rtbMREC")
				size.height > 89 -> json.optInt("banner_rtbLEAD")
				size.height > 49 -> json.optInt("banner_rtb")
				else -> 0
			}
			else -> 0
		}
		// Any slot below 1 means this request gets no bidding unit.
		if (slotId < 1) {
			return null
		}
		if (appID.isEmpty()) {
			// Use the value of the first settings key as app id
			appID = json.optInt(json.keys().next()).toString()
		}
		// The unit gets the resolved slot id, the requested size and this adapter.
		return MyTargetBidUnit(type, info, slotId, size, this)
	}

}
