/*
 * Connects the AppLovin SDK to the mediation framework. prepareSettings reads the SDK key.
 * initMain sends consent, CCPA and age flags to AppLovin, and by reflection to the Facebook SDK
 * when it is present, then builds and initializes the shared sdk, and onSdkInitialized reports
 * success. The init* methods build per-format agents from zone IDs in MediationInfo, and each
 * agent reads sdk, so initMain must run first. initBidding returns an AppLovinBiddingUnit for
 * formats that have a bidding ID and sets biddingEnabled, which makes initMain use the activity
 * context and the max mediation provider. Debug and mute changes are written to the live SDK
 * settings.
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
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo

class AppLovinAdapter: MediationAdapter("AppLovin"),
    SdkInitializationListener, AppLovinCommunicatorSubscriber {

    private var biddingEnabled = false
    lateinit var sdk: AppLovinSdk

    /**
     * Sets the Facebook SDK's data processing options through reflection, so the Facebook classes
     * need not be present; any failure, including a missing class or method, is swallowed and
     * leaves nothing changed.
     */
    private fun applyFacebookCcpa(optOut: Boolean) {
        try {
            val clazz = Class.forName("com.facebook.ads.internal.settings.AdInternalSettings")
            val setDataProcessingOptionsMethod =
                clazz.getMethod("setDataProcessingOptions", Array<String>::class.java, Integer.TYPE, Integer.TYPE)
            if (optOut) {
                // Opt-out passes the "LDU" option with two 0 arguments; opt-in passes an empty
                // option array.
                setDataProcessingOptionsMethod.invoke(null, arrayOf("LDU"), 0, 0)
            } else {
                setDataProcessingOptionsMethod.invoke(null, arrayOf<String>(), 0, 0)
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Reports the installed SDK version by reading the VERSION constant of the AppLovin SDK class
     * by name.
     */
    override fun getVersionAndVerify(): String {
        return getConstValue("com.applovin.sdk.AppLovinSdk", "VERSION")
    }

    override fun getRequiredVersion(): String = "10.3.2"

    override fun prepareSettings(info: MediationInfo) {
        // An appID that is already set is kept, and demo configurations never read SDK_KEY, so
        // initMain then uses its default key.
        if (appID.isEmpty() && !info.isDemo) {
            appID = info.readSettings().optString("SDK_KEY")
        }
    }

    override fun initMain() {
        if (appID.isEmpty())
        appID =
            "YOUR_APPLOVIN_SDK_KEY"
        // Once initBidding has enabled bidding, the SDK settings and instance are created with the
        // activity instead of the general context.
        val context = if (biddingEnabled) contextService.activity else contextService.context

        // Per-network metadata takes priority over global settings: AL_gdpr "1" grants consent and
        // any other value refuses it; with no metadata, only a defined userConsent is forwarded.
        getMetaData("AL_gdpr")?.let {
            AppLovinPrivacySettings.setHasUserConsent(it == "1", context)
        } ?: run {
            val consent = settings.userConsent
            if (consent != ConsentStatus.UNDEFINED)
                AppLovinPrivacySettings.setHasUserConsent(consent == ConsentStatus.ACCEPTED, context)
        }

        // Any AL_ccpa value except "0" sets do-not-sell, so "1" and "yes" both opt out; without
        // metadata, every defined status other than OPT_IN_SALE opts out.
        getMetaData("AL_ccpa")?.let {
            AppLovinPrivacySettings.setDoNotSell(it != "0", context)
        } ?: run {
            val ccpa = settings.ccpaStatus
            if (ccpa != CCPAStatus.UNDEFINED)
                AppLovinPrivacySettings.setDoNotSell(ccpa != CCPAStatus.OPT_IN_SALE, context)
        }

        val taggedAudience = settings.taggedAudience
        // The age flag is only set when the audience is known: CHILDREN marks the user restricted,
        // and any other defined audience clears it.
        if (taggedAudience != Audience.UNDEFINED)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(taggedAudience == Audience.CHILDREN, context)

        // The Facebook CCPA flag follows the same rule as AL_ccpa but reads its own FB_ccpa key,
        // falling back to the shared ccpaStatus.
        getMetaData("FB_ccpa")?.let {
            applyFacebookCcpa(it != "0")
        } ?: run {
            val ccpa = settings.ccpaStatus
            if (ccpa != CCPAStatus.UNDEFINED)
                applyFacebookCcpa(ccpa != CCPAStatus.OPT_IN_SALE)
        }

        val appSettings = AppLovinSdkSettings(context).apply {
            isMuted = settings.mutedAdSounds
            isVerboseLogging = settings.debugMode
            val testDeviceIds = settings.testDeviceIDs
            // An empty list leaves AppLovin's test device IDs as they are rather than clearing
            // them.
            if (testDeviceIds.isNotEmpty()) {
                testDeviceAdvertisingIds = testDeviceIds.toList()
            }
        }
        // Assigns the lateinit sdk that every agent and bidding unit reads later; reading it
        // before this line throws UninitializedPropertyAccessException.
        sdk = AppLovinSdk.getInstance(appID, appSettings, context)

        // The max provider is chosen when bidding is enabled or when the AL_max metadata is
        // exactly "1".
        if (biddingEnabled || getMetaData("AL_max") == "1") {
            sdk.mediationProvider = "max"
        }

        // Initialization finishes asynchronously, through onSdkInitialized on this listener.
        sdk.initializeSdk(this)
    }

    /**
     * Reports success every time; the configuration is not inspected, even when it is null.
     */
    override fun onSdkInitialized(configuration: AppLovinSdkConfiguration?) {
        onInitialized(true, "")
    }

    override fun getCommunicatorId(): String {
        return "velvovik"
    }

    /**
     * Messages from the AppLovin communicator are only logged as warnings.
     */
    override fun onMessageReceived(message: AppLovinCommunicatorMessage?) {
        warning(message.toString())
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Medium rectangle requests fail with NotImplementedError; other sizes use the
        // banner_zoneID zone, which defaults to empty.
        if (size == AdSize.MEDIUM_RECTANGLE) throw NotImplementedError()
        return ApplovinBannerAgent(info.getString("banner_zoneID", "", null), sdk)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return ApplovinInterstitialAgent(info.getString("inter_zoneID", "YOUR_INTER_ZONE_ID", ""), sdk)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return ApplovinRewardedInterstitialAgent(info.getString("reward_zoneID", "YOUR_REWARD_ZONE_ID", ""), sdk)
    }

    /**
     * These handlers write to sdk directly, so they also need initMain to have run.
     */
    override fun onDebugModeChanged(enabled: Boolean) {
        sdk.settings.isVerboseLogging = enabled
    }

    override fun onMuteAdSoundsChanged(enabled: Boolean) {
        sdk.settings.isMuted = enabled
    }

    override fun initBidding(
        type: Int,
        info: MediationInfo,
        size: AdSize?
    ): BiddingUnit? {
        // Demo configurations never bid.
        if (info.isDemo) return null

        // 1 = banner, 2 = interstitial, 4 = rewarded
        val zoneID = when (type) {
            AdTypeFlags.Banner -> {
                if (size == AdSize.MEDIUM_RECTANGLE)
                    info.getString("banner_rtbMREC", "", "")
                else
                    info.getString("banner_rtb", "YOUR_BANNER_RTB_ID", "")
            }
            AdTypeFlags.Interstitial -> {
                info.getString("inter_rtb", "YOUR_INTER_RTB_ID", "")
            }
            AdTypeFlags.Rewarded -> {
                info.getString("reward_rtb", "YOUR_REWARD_RTB_ID", "")
            }
            else -> ""
        }
        // Formats without a bidding ID, and unknown types, give no unit and leave biddingEnabled
        // unchanged; for example, an MREC with an empty banner_rtbMREC returns null.
        if (zoneID.isEmpty())
            return null
        // Once set, this flag stays on, so a later initMain uses the activity context and the max
        // provider.
        biddingEnabled = true
        return AppLovinBiddingUnit(type, info, zoneID, this)
    }
}
