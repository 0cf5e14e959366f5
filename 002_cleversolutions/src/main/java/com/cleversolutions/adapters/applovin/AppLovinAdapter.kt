/*
 * Connects the AppLovin SDK to the mediation layer. initMain resolves the SDK key and pushes
 * consent, CCPA and age flags to AppLovin, and by reflection to Facebook. It then creates the
 * shared AppLovinSdk and starts its initialization, which finishes in onSdkInitialized. The sdk
 * field is set only in initMain, so the agent factories and settings callbacks must run after it.
 * initBidding sets biddingEnabled, which initMain reads to choose the activity context and the MAX
 * provider, so it has an effect only if called first.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdk.SdkInitializationListener
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import java.lang.reflect.Method

class AppLovinAdapter(net: String) : MediationAdapter(net)
    , SdkInitializationListener, AppLovinCommunicatorSubscriber {

    override fun getVersionAndVerify(): String {
        return AppLovinSdk.VERSION
    }

    override fun getRequiredVersion(): String {
        return "10.3.3"
    }

    /**
     * Takes SDK_KEY from the remote settings only when no key is set yet and the info is not demo;
     * otherwise initMain later falls back to its built-in key if appID is still empty.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty() && !info.isDemo)
            appID = info.readSettings().optString("SDK_KEY")
    }

    /**
     * Calls the Facebook data processing setter by reflection, with no compile-time reference to
     * that SDK; limitEvents true passes the single option "LDU", false an empty array, and any
     * failure such as a missing class is swallowed.
     */
    private fun setFacebookDataProcessing(limitEvents: Boolean) {
        try {
            val internalSettings = Class.forName("com.facebook.ads.internal.settings.AdInternalSettings")
            val method: Method = internalSettings.getMethod("setDataProcessingOptions", Array<String>::class.java,
                    Integer.TYPE, Integer.TYPE)
            val dataProcessingOptions = if (limitEvents) arrayOf("LDU") else arrayOf()
            method.invoke(null, dataProcessingOptions, 0, 0)
        } catch (ignored: Throwable) {
        }
    }

    private var biddingEnabled = false

    override fun initMain() {
        if (appID.isEmpty()) appID = "TxhDiMQVbncc9h4M1QzqCMODZz7gMzTwuF8bbT6CKipTPuqQJoFV8dihbrNzpxthA0ImTOyt6mLWeAxyyBS5q9"

        // Bidding uses the activity instead of the application context; biddingEnabled is true
        // here only if initBidding already ran.
        val context = if (biddingEnabled) contextService.activity else contextService.context
        // AL GDPR
        val gdpr = getMetaData("AL_gdpr")
        // Metadata overrides the global setting: "1" grants consent and any other value denies it;
        // without metadata, userConsent 0 leaves AppLovin untouched, 1 grants and any other
        // nonzero value denies.
        if (gdpr != null) AppLovinPrivacySettings.setHasUserConsent(gdpr == "1", context)
        else settings.userConsent.takeIf { it != 0 }?.let {
            AppLovinPrivacySettings.setHasUserConsent(it == 1, context)
        }
        // AL CCPA
        val ccpa = getMetaData("AL_ccpa")
        // Metadata "0" clears do-not-sell and any other value sets it; from settings, ccpaStatus 0
        // is skipped, 2 clears it and any other nonzero value sets it.
        if (ccpa != null) AppLovinPrivacySettings.setDoNotSell(ccpa != "0", context)
        else settings.ccpaStatus.takeIf { it != 0 }?.let {
            AppLovinPrivacySettings.setDoNotSell(it != 2, context)
        }
        settings.taggedAudience.takeIf { it != 0 }?.let {
            AppLovinPrivacySettings.setIsAgeRestrictedUser(it == 1, context)
        }
        // FB CCPA
        val fbCcpa = getMetaData("FB_ccpa")
        // Facebook follows the same CCPA rule as AppLovin above: metadata "0" or ccpaStatus 2
        // turns the limit off.
        if (fbCcpa != null) setFacebookDataProcessing(fbCcpa != "0")
        else settings.ccpaStatus.takeIf { it != 0 }?.let {
            setFacebookDataProcessing(it != 2)
        }
        // AppLovin Settings
        val sdkSettings = AppLovinSdkSettings(context)
        sdkSettings.isMuted = settings.mutedAdSounds
        sdkSettings.isVerboseLogging = settings.debugMode
        if (settings.testDeviceIDs.isNotEmpty()) {
            sdkSettings.setTestDeviceAdvertisingIds(settings.testDeviceIDs.toList())
        }
        // Initialize AppLovin SDK
        sdk = AppLovinSdk.getInstance(appID, sdkSettings, context)
        // MAX is used when any bidding unit exists or the AL_max metadata is exactly "1".
        if (biddingEnabled || getMetaData("AL_max") == "1") {
            sdk.mediationProvider = "max"
        }
        sdk.initializeSdk(this)
    }

    /**
     * Reports success without inspecting cfg, which may be null.
     */
    override fun onSdkInitialized(cfg: AppLovinSdkConfiguration?) {
        onInitialized(true, "")
    }

    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        warning(message.toString())
    }

    override fun getCommunicatorId(): String {
        return "velvovik"
    }

    lateinit var sdk: AppLovinSdk

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return if (size == AdSize.MEDIUM_RECTANGLE) {
            throw NotImplementedError()
        } else {
            ApplovinBannerAgent(info.getString("banner_zoneID", "", null), sdk)
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return ApplovinInterstitialAgent(info.getString("inter_zoneID", "ba5636f75affecbe", ""), sdk)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return ApplovinRewardedInterstitialAgent(info.getString("reward_zoneID", "70a07458a36bb0a0", ""), sdk)
    }

    override fun onDebugModeChanged(enabled: Boolean) {
        sdk.settings.isVerboseLogging = enabled
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdk.settings.isMuted = muted
    }

    /**
     * Returns null in demo mode, for unknown types, or when the unit id resolves empty;
     * MEDIUM_RECTANGLE banners default to an empty id, so they bid only when banner_rtbMREC is
     * configured. Any non-null result marks the adapter as bidding.
     */
    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        if (info.isDemo) return null
        // 1 - banner, 2 - interstitial, 4 - rewarded
        val unitId = when (type) {
            1 -> if (size == AdSize.MEDIUM_RECTANGLE) info.getString("banner_rtbMREC", "", "")
            else info.getString("banner_rtb", "a2ae9b429fe4ef50", "")
            2 -> info.getString("inter_rtb", "a47d45d5c0bc87ab", "")
            4 -> info.getString("reward_rtb", "cdb77e51fc16cac5", "")
            else -> ""
        }
        if (unitId.isEmpty()) return null
        biddingEnabled = true
        return AppLovinBiddingUnit(type, info, unitId, this)
    }
}
