/*
 * Connects the InMobi SDK to the mediation framework. The account ID comes from mediation
 * settings, and debug, mute and targeting options are pushed into the SDK before init starts. Init
 * is scheduled on the main thread through an InMobiInitTask that wraps this adapter, and its
 * result comes back via onInitializationComplete into onInitialized. The adapter is also a
 * Function0 whose invoke runs initInMobiSdk. Ad requests build banner or interstitial agents, and
 * rewarded ads reuse the interstitial agent class. Bidding units are created only for configured
 * placements.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ServiceContext
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import org.json.JSONObject

class InMobiAdapter : MediationAdapter("InMobi"), SdkInitializationListener,
    Function0<Unit> {

    /**
     * IM_gdpr metadata takes priority over consent status; otherwise status 1 becomes "1" and any
     * other nonzero status becomes "0". For example, userConsent 2 gives gdpr "0", so
     * gdpr_consent_available is false while "gdpr" is still "1".
     */
    private fun buildGdprConsent(): JSONObject? {
        // Consent status 0 means no consent data is known, so no GDPR object is sent
        val gdpr = getMetaData("IM_gdpr") ?: when (settings.userConsent) {
            0 -> return null
            1 -> "1"
            else -> "0"
        }
        return JSONObject().apply {
            put("gdpr_consent_available", gdpr == "1")
            put("gdpr", "1")
            getMetaData("IM_iab")?.let {
                put("gdpr_consent", it)
            }
        }
    }

    override fun getVersionAndVerify(): String {
        return InMobiSdk.getVersion()
    }

    override val requiredVersion: String
        get() = "9.1.9"

    /**
     * Fills the ID only when it is still empty, so a value set earlier is never overwritten.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) {
            appID = info.getString(
                "AccountID",
                "YOUR_INMOBI_ACCOUNT_ID",
                ""
            )
        }
    }

    /**
     * Debug and mute flags are applied before init is scheduled, so the SDK starts with the
     * current settings.
     */
    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "Empty account ID")
            return
        }
        ServiceContext.getContext()
        onDebugModeChanged(settings.debugMode)
        onMuteAdSoundsChanged(settings.mutedAdSounds)
        CASHandler.main(InMobiInitTask(this))
    }

    fun initInMobiSdk() {
        // Targeting errors are only logged, so SDK init below still runs.
        try {
            CAS.getTargetingOptions().let {
                // An explicit age wins; the under-18 age group and education are applied only when
                // age is 0 and taggedAudience is 1.
                if (it.age != 0) {
                    InMobiSdk.setAge(it.age)
                } else if (settings.taggedAudience == 1) {
                    InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
                    InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
                }
                // Gender values other than 1 or 2 leave the SDK gender untouched.
                if (it.gender == 1) {
                    InMobiSdk.setGender(InMobiSdk.Gender.MALE)
                } else if (it.gender == 2) {
                    InMobiSdk.setGender(InMobiSdk.Gender.FEMALE)
                }
                it.location?.let { location -> InMobiSdk.setLocation(location) }
            }
        } catch (t: Throwable) {
            warning(t.toString())
        }
        try {
            // Success is reported asynchronously through onInitializationComplete; only a thrown
            // call fails init here.
            InMobiSdk.init(ServiceContext.getContext(), appID, buildGdprConsent(), this)
        } catch (t: Throwable) {
            onInitialized(false, t.toString())
        }
    }

    override fun invoke() {
        initInMobiSdk()
    }

    override fun onInitializationComplete(e: Error?) {
        // A null error means success, and the message is then empty.
        onInitialized(e == null, e?.localizedMessage ?: "")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return InMobiBannerAgent(info.getLong("banner_PlacementID", 1476700515284L, null), null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InMobiInterstitialAgent(info.getLong("inter_PlacementID", 1474764471193L, null), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Rewarded uses the interstitial agent class with its own placement key.
        return InMobiInterstitialAgent(info.getLong("reward_PlacementID", 1604172258933L, null), null)
    }

    override fun initBidding(
        type: Int,
        info: MediationInfo,
        adSize: AdSize?
    ): BiddingUnit? {
        // Type 1 reads banner_rtb, 2 reads inter_rtb and 4 reads reward_rtb; any other type gives
        // 0, and so does a missing key. Either way no bidding unit is returned, so a type of 3
        // yields null.
        val placementId = when (type) {
            1 -> info.getLong("banner_rtb", 1476700515284L, 0L)
            2 -> info.getLong("inter_rtb", 1474764471193L, 0L)
            4 -> info.getLong("reward_rtb", 1604172258933L, 0L)
            else -> 0L
        }
        return if (placementId == 0L) null else InMobiBiddingUnit(type, info, placementId)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        InMobiSdk.setApplicationMuted(muted)
    }

    override fun onDebugModeChanged(debugMode: Boolean) {
        InMobiSdk.setLogLevel(if (debugMode) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }
}
