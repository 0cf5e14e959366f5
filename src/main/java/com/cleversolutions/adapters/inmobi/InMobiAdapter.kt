/*
 * Configures the InMobi SDK and creates the ad agents that the mediation framework uses for each
 * format. prepareSettings has to fill appID before initMain runs, because initMain stops with
 * "Empty account ID" when it is empty. initMain applies the debug and mute settings, then hands
 * the adapter itself (it is a () -> Unit) to CASHandler.main inside a CallbackRunnable. invoke
 * then applies targeting and calls InMobiSdk.init with GDPR data and this adapter as the listener,
 * so the result comes back through onInitializationComplete into onInitialized. Banner,
 * interstitial and rewarded requests each get an agent with no bidding unit, while initBidding
 * builds a unit only for a nonzero placement.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.ConsentStatus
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
    () -> Unit {

    /**
     * Returns null, so InMobi gets no GDPR object, only when there is no IM_gdpr metadata and the
     * user's consent is UNDEFINED. IM_gdpr metadata overrides the consent setting: IM_gdpr="0"
     * gives gdpr_consent_available=false whatever the setting says.
     */
    private fun buildGdprData(): JSONObject? {
        val consent: Boolean
        val gdprMeta = getMetaData("IM_gdpr")
        if (gdprMeta == null) {
            // User consent: 0 - undefined, 1 - accepted, otherwise denied
            consent = when (settings.userConsent) {
                ConsentStatus.UNDEFINED -> return null
                ConsentStatus.ACCEPTED -> true
                else -> false
            }
        } else {
            // Only the exact string "1" counts as consent, so values such as "true" or "yes" are
            // treated as denied.
            consent = gdprMeta == "1"
        }
        return JSONObject().also {
            it.put("gdpr_consent_available", consent)
            // Every object this method returns marks the user as being under GDPR, whether consent
            // is granted or denied.
            it.put("gdpr", "1")
            // The IM_iab string is attached as gdpr_consent only when that metadata exists.
            getMetaData("IM_iab")?.let { data ->
                it.put("gdpr_consent", data)
            }
        }
    }

    override fun getVersionAndVerify(): String = InMobiSdk.getVersion()

    override fun getRequiredVersion() = "9.1.9"

    override fun prepareSettings(info: MediationInfo) {
        // An appID that is already set is kept, and the AccountID field of the mediation info is
        // read only when appID is null or empty.
        if (appID.isNullOrEmpty()) appID =
            info.getString("AccountID", "YOUR_INMOBI_ACCOUNT_ID", "")
    }

    override fun getVerifyError(): String {
        // An empty string means that verification passed.
        if (appID.isNullOrEmpty()) return "Empty account ID"
        return ""
    }

    override fun initMain() {
        if (appID.isNullOrEmpty()) {
            onInitialized(false, "Empty account ID")
            return
        }
        // Value is discarded; only the lookup is performed here
        ServiceContext.context
        onDebugModeChanged(settings.debugMode)
        onMuteAdSoundsChanged(settings.mutedAdSounds)
        // The SDK setup happens in invoke, which runs when CASHandler.main executes this runnable.
        CASHandler.main(CallbackRunnable(this))
    }

    override fun invoke() {
        try {
            val targeting = CAS.targetingOptions
            // A nonzero age takes priority over audience tagging, so the child age group and
            // education are applied only when the age is 0 and the audience is CHILDREN.
            if (targeting.age != 0) {
                InMobiSdk.setAge(targeting.age)
            } else if (settings.taggedAudience == Audience.CHILDREN) {
                InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
                InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
            }
            // A gender of 1 maps to male and 2 to female, and any other value leaves the gender
            // unset.
            if (targeting.gender == 1) {
                InMobiSdk.setGender(InMobiSdk.Gender.MALE)
            } else if (targeting.gender == 2) {
                InMobiSdk.setGender(InMobiSdk.Gender.FEMALE)
            }
            targeting.location?.let {
                InMobiSdk.setLocation(it)
            }
        } catch (e: Throwable) {
            // A targeting failure is only logged, and initialization still goes ahead in the next
            // block.
            warning(e.toString())
        }
        try {
            InMobiSdk.init(ServiceContext.context, appID, buildGdprData(), this)
        } catch (e: Throwable) {
            // A synchronous throw from init is reported as a failed initialization at once,
            // because the listener will not be called in that case.
            onInitialized(false, e.toString())
        }
    }

    override fun onInitializationComplete(error: Error?) {
        // A null error means success, and the message is empty when there is no error.
        onInitialized(error == null, error?.localizedMessage ?: "")
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val placementID = info.getLong("banner_PlacementID", 1476700515284, null)
        // The bidding unit is passed as null, so this agent loads through the plain load call and
        // not through the preload manager.
        return InMobiBannerAgent(placementID, null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val placementID = info.getLong("inter_PlacementID", 1474764471193, null)
        return InMobiInterstitialAgent(placementID, null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val placementID = info.getLong("reward_PlacementID", 1604172258933, null)
        // Rewarded ads reuse the interstitial agent, whose listener turns onRewardsUnlocked into
        // onAdCompleted.
        return InMobiInterstitialAgent(placementID, null)
    }

    override fun initBidding(type: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        // Type: 1 - banner, 2 - interstitial, 4 - rewarded
        val placementId: Long = when (type) {
            AdTypeFlags.Banner -> info.getLong("banner_rtb", 1476700515284, 0)
            AdTypeFlags.Interstitial -> info.getLong("inter_rtb", 1474764471193, 0)
            AdTypeFlags.Rewarded -> info.getLong("reward_rtb", 1604172258933, 0)
            else -> 0
        }
        // A zero placement, from an unknown type flag or from the configuration, turns bidding off
        // for that format.
        return if (placementId == 0L) null else InMobiBiddingUnit(type, info, placementId)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        InMobiSdk.setApplicationMuted(muted)
    }

    override fun onDebugModeChanged(enable: Boolean) {
        InMobiSdk.setLogLevel(if (enable) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }
}
