/*
 * Configures the AdColony SDK for a mediation layer and creates agents for banner, interstitial,
 * rewarded and bidding placements. prepareSettings must run before initMain: it fills appID and
 * the zoneIds set, from placeholders in demo mode or from the settings JSON otherwise. initMain
 * passes every collected zone to AdColony.configure. Privacy options come from manifest metadata
 * when present, else from the mediation settings. Success is reported through onInitializeDelayed
 * only after the signal collection succeeds, and initBidding relies on the appID and sspId set
 * here.
 */
package com.cleversolutions.adapters.adcolony

import android.app.Application
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonySignalsListener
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
import org.json.JSONObject

class AdColonyAdapter : MediationAdapter("AdColony"),
        AdColonyRewardListener {

    /**
     * A set, so a zone listed under several keys, such as the same ID for banner_Id and
     * banner_rtb, is passed to configure only once.
     */
    private val zoneIds = HashSet<String>()

    var sspId = "YOUR_SSP_ID"
        private set
    /**
     * Like sspId, this keeps its placeholder unless the settings JSON supplies the key; an
     * explicit empty string makes sspId empty, which initBidding rejects.
     */
    var publisherId = "YOUR_PUBLISHER_ID"
        private set
    /**
     * Stays empty until collectSignals succeeds with a non-null signal.
     */
    var signals = ""

    override fun getVersionAndVerify(): String = "4.6.2"
    override fun getRequiredVersion(): String = ""

    override fun prepareSettings(info: MediationInfo) {
        if (info.isDemo) {
            appID = "YOUR_ADCOLONY_APP_ID"
            zoneIds.add("YOUR_BANNER_ZONE_ID")
            zoneIds.add("YOUR_INTERSTITIAL_ZONE_ID")
            zoneIds.add("YOUR_REWARDED_ZONE_ID")
            return
        }
        // optString with the current value as fallback means a missing key leaves the existing
        // value untouched.
        val json = info.readSettings()
        appID = json.optString("appId", appID)
        sspId = json.optString("sspId", sspId)
        publisherId = json.optString("publisherId", publisherId)

        addZone(json, "banner_Id")
        addZone(json, "inter_Id")
        addZone(json, "reward_Id")
        addZone(json,"banner_rtb")
        addZone(json, "inter_rtb")
        addZone(json, "reward_rtb")
    }

    /**
     * Missing or empty keys are skipped so that no blank zone ID reaches AdColony.configure.
     */
    private fun addZone(settings: JSONObject, key: String) {
        val zoneId = settings.optString(key, "")
        if (zoneId.isNotEmpty()) {
            zoneIds.add(zoneId)
        }
    }

    override fun initMain() {
        // Both checks fail fast before touching the SDK, since configure needs an app ID and at
        // least one zone.
        if (appID.isEmpty()) {
            onInitialized(false, "App Id is empty")
            return
        }
        if (zoneIds.isEmpty()) {
            onInitialized(false, "Have no zones")
            return
        }

        val context: Application = contextService.application
        val adColonyOptions = AdColonyAppOptions()

        adColonyOptions.testModeEnabled = isDemoAdMode
        adColonyOptions.keepScreenOn = true

        // Metadata only overrides the SDK default when present; "1" enables the option and any
        // other value disables it.
        var data = getMetaData("AC_MW")
        if (data != null) {
            adColonyOptions.multiWindowEnabled = data == "1"
        }

        data = getMetaData("AC_store")
        if (data != null) {
            adColonyOptions.originStore = data
        }

        if (userID.isNotEmpty()) {
            adColonyOptions.setUserID(userID)
        }

        // Collect Ad privacy settings
        data = getMetaData("AC_gdpr")
        // A metadata value wins and is passed through as the GDPR consent string; otherwise
        // ACCEPTED maps to "1", another defined status to "0", and UNDEFINED leaves GDPR
        // unflagged.
        if (data == null) {
            val gdpr = settings.userConsent
            if (gdpr != ConsentStatus.UNDEFINED) {
                adColonyOptions.setPrivacyFrameworkRequired("GDPR", true)
                adColonyOptions.setPrivacyConsentString("GDPR", if (gdpr == ConsentStatus.ACCEPTED) "1" else "0")
            }
        } else {
            adColonyOptions.setPrivacyFrameworkRequired("GDPR", true)
            adColonyOptions.setPrivacyConsentString("GDPR", data)
        }

        // From settings, OPT_IN_SALE maps to "1" and another defined status to "0"; a metadata
        // value is inverted, so "1" becomes "0" and anything else becomes "1".
        data = getMetaData("AC_ccpa")
        if (data == null) {
            val ccpa = settings.ccpaStatus
            if (ccpa != CCPAStatus.UNDEFINED) {
                adColonyOptions.setPrivacyFrameworkRequired("CCPA", true)
                adColonyOptions.setPrivacyConsentString("CCPA", if (ccpa == CCPAStatus.OPT_IN_SALE) "1" else "0")
            }
        } else {
            adColonyOptions.setPrivacyFrameworkRequired("CCPA", true)
            adColonyOptions.setPrivacyConsentString(
                    "CCPA",
                    if (data == "1") "0" else "1"
            )
        }

        val coppa = settings.taggedAudience
        if (coppa != Audience.UNDEFINED) {
            // Only CHILDREN marks COPPA as required; any other defined audience explicitly sets it
            // to false.
            adColonyOptions.setPrivacyFrameworkRequired("COPPA", coppa == Audience.CHILDREN)
        }

        if (!AdColony.configure(context, adColonyOptions, appID, *zoneIds.toTypedArray())) {
            onInitialized(false, "Internal Error on Configuration")
            return
        }

        AdColony.collectSignals(object : AdColonySignalsListener {
            override fun onSuccess(signal: String?) {
                // Strips runs of tabs and line breaks, so "ab\n\tc" is stored as "abc".
                if (signal != null) signals = signal.replace("[\t\n\r]+".toRegex(), "")
                // Initialization is reported only once signals are collected, so bidding can use
                // them.
                onInitializeDelayed()
            }

            override fun onFailure() {
                onInitialized(false, "Internal Error on Configuration")
            }
        })
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val zoneId = info.getString("banner_Id", "YOUR_BANNER_ZONE_ID", null)
        return AdColonyBannerAgent(zoneId, null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val zoneId = info.getString("inter_Id", "YOUR_INTERSTITIAL_ZONE_ID", null)
        return AdColonyInterstitialAgent(zoneId, false, null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val zoneId = info.getString("reward_Id", "YOUR_REWARDED_ZONE_ID", null)
        // Rewarded reuses the interstitial agent; the true flag selects the rewarded behavior.
        return AdColonyInterstitialAgent(zoneId, true, null)
    }

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Demo mode never bids.
        if (info.isDemo) return null
        // 1 - banner, 2 - interstitial, 4 - rewarded
        val zoneId = when (type) {
            AdTypeFlags.Banner -> {
                info.getString("banner_rtb", "YOUR_BANNER_ZONE_ID", "")
            }
            AdTypeFlags.Interstitial -> {
                info.getString("inter_rtb", "YOUR_INTERSTITIAL_ZONE_ID", "")
            }
            AdTypeFlags.Rewarded -> {
                info.getString("reward_rtb", "YOUR_REWARDED_ZONE_ID", "")
            }
            else -> return null
        }
        // An empty zone declines silently; a missing SSP ID or app ID also declines, but logs a
        // warning first.
        return if (zoneId.isEmpty()) null
        else if (sspId.isEmpty()) {
            warning("Bidding: SSP ID is not configured properly")
            null
        } else if (appID.isEmpty()) {
            warning("Bidding: AppId is not configured properly")
            null
        } else AdColonyBiddingUnit(type, info, zoneId, this, size)
    }

    override fun onReward(reward: AdColonyReward) {
    }
}
