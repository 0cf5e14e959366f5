/*
 * Connects the Audience Network SDK to the mediation framework. prepareSettings fills appID,
 * platformId and a set of placement ids, either from demo values or from stored settings. initMain
 * applies the CCPA and child-audience flags, then starts the SDK with those placements, and the
 * SDK reports back through onInitialized. The initBanner, initInterstitial and initRewarded
 * methods build agents for waterfall placements with no bid, while initBidding builds an
 * AudienceNetworkBiddingUnit for the rtb keys. placementIds is shared state: prepareSettings fills
 * it, getVerifyError and initMain check it, and it is emptied once SDK initialization starts.
 */
package com.cleversolutions.adapters.audiencenet

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import org.json.JSONObject

class AudienceNetworkAdapter : MediationAdapter("Facebook"),
    AudienceNetworkAds.InitListener {

    /**
     * Platform id sent with each bid request; initBidding returns null while it is empty.
     */
    private var platformId = "YOUR_PLATFORM_ID"
    /**
     * A set, so an id listed under both an rtb key and a PlacementID key is passed to the SDK only
     * once.
     */
    private val placementIds = HashSet<String>()

    override fun getVersionAndVerify(): String {
        // Reads the version through the base getConstValue helper from the SDK's BuildConfig
        // constant.
        return getConstValue("com.facebook.ads.BuildConfig", "VERSION_NAME")
    }

    override fun getRequiredVersion() = "6.6.0"

    /**
     * Demo mode uses fixed ids; otherwise values already set are kept and only empty ones are
     * filled from the settings JSON.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (info.isDemo) {
            appID = "YOUR_DEMO_APP_ID"
            platformId = appID
            placementIds.add("YOUR_PLACEMENT_ID")
        } else {
            val data = info.readSettings()
            if (appID.isEmpty()) appID = data.optString("appId")
            if (platformId.isEmpty()) platformId = data.optString("platformId")

            // Bidding and waterfall keys feed the same set, so the SDK is initialized with every
            // placement the app may request.
            readPlacementId(data, "banner_rtb")
            readPlacementId(data, "inter_rtb")
            readPlacementId(data, "reward_rtb")

            readPlacementId(data, "banner_PlacementID")
            readPlacementId(data, "inter_PlacementID")
            readPlacementId(data, "reward_PlacementID")
        }
    }

    private fun readPlacementId(data: JSONObject, key: String) {
        // A missing key yields "", which is skipped, so an unconfigured format adds nothing.
        val placementId = data.optString(key, "")
        if (placementId.isNotEmpty()) placementIds.add(placementId)
    }

    /**
     * An empty string means the settings passed verification.
     */
    override fun getVerifyError() = if (placementIds.isEmpty()) "Have no zones" else ""

    override fun initMain() {
        // Fails before touching the SDK, so initialization never runs without placements.
        if (placementIds.isEmpty()) return onInitialized(false, "Have no zones")
        val context: Context = contextService.context

        when (settings.ccpaStatus) {
            CCPAStatus.UNDEFINED -> {
                // No CCPA status: data processing options stay unchanged
            }
            // Only OPT_OUT_SALE passes the LDU option, with two zero arguments; every other
            // defined status clears the options with an empty array.
            CCPAStatus.OPT_OUT_SALE -> AdSettings.setDataProcessingOptions(arrayOf("LDU"), 0, 0)
            else -> AdSettings.setDataProcessingOptions(arrayOf())
        }

        // The mixed-audience flag is only ever set to true here, never reset.
        if (settings.taggedAudience == Audience.CHILDREN) AdSettings.setMixedAudience(true)

        // When the SDK is already initialized, success is reported at once and no listener is
        // registered.
        if (AudienceNetworkAds.isInitialized(context)) {
            onInitialized(true, "")
        } else {
            AudienceNetworkAds.buildInitSettings(context)
                .withPlacementIds(placementIds.toList())
                .withInitListener(this)
                .initialize()
            // toList() copied the set before this clear, so the list handed to the SDK keeps its
            // entries.
            placementIds.clear()
        }
    }

    override fun onInitialized(result: AudienceNetworkAds.InitResult?) {
        // A null result or a failed one both report failure, with "Internal error" used when no
        // message is available.
        if (result?.isSuccess == true) {
            onInitialized(true, "")
        } else onInitialized(false, result?.message ?: "Internal error")
    }

    /**
     * Waterfall agents get a null bid, so they load without a bid string.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent = AudienceNetworkBannerAgent(
        info.getString("banner_PlacementID", "YOUR_PLACEMENT_ID", null), null)

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AudienceNetworkInterstitialAgent(info.getString("inter_PlacementID",
            "YOUR_PLACEMENT_ID", null), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AudienceNetworkRewardedAgent(info.getString("reward_PlacementID",
            "YOUR_PLACEMENT_ID", null), null)
    }

    /**
     * Returns null in any of these cases: demo mode, a missing app or platform id, an unsupported
     * type, or an empty rtb placement. For example, Interstitial with no inter_rtb value returns
     * null.
     */
    override fun initBidding(
        type: Int,
        info: MediationInfo,
        size: AdSize?
    ): BiddingUnit? {
        if (info.isDemo) {
            return null
        }
        if (appID.isEmpty() || platformId.isEmpty())
            return null
        val placementId = when (type) {
            AdTypeFlags.Banner -> info.getString("banner_rtb",
                "YOUR_BANNER_RTB_PLACEMENT_ID", "")
            AdTypeFlags.Interstitial -> info.getString("inter_rtb",
                "YOUR_INTER_RTB_PLACEMENT_ID", "")
            AdTypeFlags.Rewarded -> info.getString("reward_rtb",
                "YOUR_REWARD_RTB_PLACEMENT_ID", "")
            else -> return null
        }
        if (placementId.isEmpty())
            return null

        return AudienceNetworkBiddingUnit(type, info, appID, platformId, placementId, size)
    }

}
