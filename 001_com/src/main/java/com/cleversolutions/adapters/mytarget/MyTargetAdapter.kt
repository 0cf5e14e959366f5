/*
 * Connects the myTarget SDK to the mediation layer. prepareSettings reads the configured ids
 * first. initMain then pushes debug and privacy flags into the SDK, initializes it and captures a
 * bidder token. The init methods turn per-format slot ids into agents. Privacy values come from
 * metadata keys when present, otherwise from shared settings, where 0 leaves the SDK untouched.
 * sspId and bidderToken have private setters, so they change only inside this class.
 */
package com.cleversolutions.adapters.mytarget

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy

class MyTargetAdapter : MediationAdapter("myTarget") {

    init {
        MyTargetManager()
    }

    override val versionAndVerify: String get() = getConstValue("com.my.target.common.MyTargetVersion", "VERSION")
    override val requiredVersion: String get() = "5.13.3"
    var sspId = 129
        private set
    var bidderToken = ""
        private set

    /**
     * Demo mode keeps the built-in sspId and appID; otherwise the JSON values override them only
     * when their keys exist, since optInt and optString fall back to the current value.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (!info.isDemo) {
            val json = info.readSettings()
            sspId = json.optInt("sspId", sspId)
            appID = json.optString("appId", appID)
        }
    }

    override fun onDebugModeChanged(debugMode: Boolean) {
        MyTargetManager.setDebugMode(debugMode)
    }

    override fun initMain() {
        onDebugModeChanged(settings.debugMode)

        val ccpaStr = getMetaData("MT_ccpa")
        if (ccpaStr != null) {
            // Metadata takes precedence over settings; here the string "0" grants CCPA consent and
            // any other string denies it.
            MyTargetPrivacy.setCcpaUserConsent(ccpaStr == "0")
        } else settings.ccpaStatus.let {
            // Status 0 keeps the SDK default; 2 grants consent and any other non-zero value denies
            // it.
            if (it != 0) {
                MyTargetPrivacy.setCcpaUserConsent(it == 2)
            }
        }

        val gdprStr = getMetaData("MT_gdpr")
        if (gdprStr != null) {
            MyTargetPrivacy.setUserConsent(gdprStr == "1")
        } else settings.userConsent.let {
            // Here 1 grants GDPR consent, any other non-zero value denies it, and 0 sets nothing.
            if (it != 0) {
                MyTargetPrivacy.setUserConsent(it == 1)
            }
        }

        settings.taggedAudience.let {
            if (it != 0) {
                MyTargetPrivacy.setUserAgeRestricted(it == 1)
            }
        }

        val context = contextService.context
        // The SDK is initialized before the bidder token is read, and success is reported right
        // after these synchronous calls.
        MyTargetManager.initSdk(context)
        bidderToken = MyTargetManager.getBidderToken(context)
        onInitialized(true, "")
    }

    override fun initBidding(adType: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        if (info.isDemo) return null
        val json = info.readSettings()

        // Ad types: 1 banner, 2 interstitial, 4 rewarded
        val slotId = when (adType) {
            1 -> when {
                size == null -> 0
                // The thresholds pick the largest format that fits: height 250 maps to
                // banner_rtbMREC, 90 to banner_rtbLEAD and 50 to banner_rtb, while 49 or lower
                // gives 0 and no bidding.
                size.height > 249 -> json.optInt("banner_rtbMREC")
                size.height > 89 -> json.optInt("banner_rtbLEAD")
                size.height > 49 -> json.optInt("banner_rtb")
                else -> 0
            }
            2 -> json.optInt("inter_rtb")
            4 -> json.optInt("reward_rtb")
            else -> 0
        }
        // optInt returns 0 for a missing key, so formats without an RTB slot skip bidding.
        if (slotId < 1) return null

        // Without a configured appID, the int value of the first JSON key is used, and a
        // non-numeric value becomes "0".
        if (appID.isEmpty()) {
            val firstKey = json.keys().next()
            appID = json.optInt(firstKey).toString()
        }
        return MyTargetBiddingUnit(adType, info, slotId, size, this)
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        var slotId = when {
            size.height > 249 -> info.getInt("banner_MrecID", 64525, 0)
            size.height > 89 -> info.getInt("banner_LeadID", 81624, 0)
            else -> 0
        }
        // Standard-height banners, and sizes whose size-specific id resolves to 0, fall back to
        // banner_SlotID.
        if (slotId == 0) {
            slotId = info.getInt("banner_SlotID", 7250, null)
        }
        return MyTargetBannerAgent(slotId, null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val slotId = info.getInt("inter_SlotID", 10138, null)
        return MyTargetInterstitialAgent(slotId, null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val slotId = info.getInt("reward_SlotID", 45101, null)
        return MyTargetRewardedAgent(slotId, null)
    }
}
