/*
 * Connects the Audience Network SDK to the mediation layer by collecting ids, applying privacy
 * flags, starting the SDK and creating ad agents and bidding units. prepareSettings fills appID,
 * platformId and the placementIds set from the demo values or from the mediation config. initMain
 * then consumes those placement ids in the SDK init call and clears them, so prepareSettings has
 * to run first. The init result comes back asynchronously through onInitialized(InitResult),
 * because the adapter registers itself as the listener. The per-format agents and initBidding read
 * their placement ids directly from the MediationInfo they receive.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.AudienceNetworkAds.InitListener
import com.facebook.ads.AudienceNetworkAds.InitResult
import org.json.JSONObject

class FacebookAdapter : MediationAdapter("Facebook"), InitListener {

    /**
     * Being a set, it keeps only one copy of an id that appears under several config keys, for
     * example the same id under "banner_rtb" and "banner_PlacementID".
     */
    private val placementIds = HashSet<String>()
    private var platformId = "YOUR_PLATFORM_ID"

    private fun addPlacementId(settings: JSONObject, key: String) {
        // A missing key returns the "" default, so absent or empty entries add nothing.
        val id = settings.optString(key, "")
        if (id.isNotEmpty()) placementIds += id
    }

    override fun getVersionAndVerify() = getConstValue("com.facebook.ads.BuildConfig", "VERSION_NAME")

    override fun getRequiredVersion() = "6.6.0"

    override fun prepareSettings(info: MediationInfo) {
        if (info.isDemo) {
            appID = "YOUR_APP_ID"
            // In demo mode the platform id takes the same value as the app id, and config is never
            // read.
            platformId = appID
            placementIds += "YOUR_PLACEMENT_ID"
            return
        }
        val config = info.readSettings()
        // A value that is already set wins, and the config fills only fields that are still empty.
        if (appID.isEmpty()) appID = config.optString("appId")
        if (platformId.isEmpty()) platformId = config.optString("platformId")
        addPlacementId(config, "banner_rtb")
        addPlacementId(config, "inter_rtb")
        addPlacementId(config, "reward_rtb")
        addPlacementId(config, "banner_PlacementID")
        addPlacementId(config, "inter_PlacementID")
        addPlacementId(config, "reward_PlacementID")
    }

    override fun initMain() {
        val context = contextService.context
        // Set the CCPA compliance
        when (settings.ccpaStatus) {
            0 -> {}
            // Status 1 sends the "LDU" option with country and state 0, any other non-zero status
            // sends an empty option list, and 0 leaves the SDK settings as they are.
            1 -> AdSettings.setDataProcessingOptions(Array(1) { "LDU" }, 0, 0)
            else -> AdSettings.setDataProcessingOptions(emptyArray())
        }

        // Set mixed audience
        if (settings.taggedAudience == 1) AdSettings.setMixedAudience(true)

        // An SDK that is already initialized is reported as a success right away, and the
        // collected placement ids are not passed on or cleared.
        if (AudienceNetworkAds.isInitialized(context)) {
            onInitialized(true, "")
            return
        }

        val buildSettings = AudienceNetworkAds.buildInitSettings(context)
            .withPlacementIds(placementIds.toList())
            .withInitListener(this)
        buildSettings.initialize()
        // toList handed the SDK a separate list, so emptying the set does not change what
        // initialize received.
        placementIds.clear()
    }

    override fun onInitialized(result: InitResult?) {
        if (result?.isSuccess == true) {
            onInitialized(true, "")
        } else {
            // A null result counts as a failure and is reported with the "Internal error" message.
            val message = result?.message ?: "Internal error"
            onInitialized(false, message)
        }
    }

    override fun initInterstitial(info: MediationInfo) = FacebookInterstitialAgent(info.getString("inter_PlacementID", "YOUR_PLACEMENT_ID", null))

    override fun initBanner(info: MediationInfo) = FacebookBannerAgent(info.getString("banner_PlacementID", "YOUR_PLACEMENT_ID", null))

    override fun initRewarded(info: MediationInfo) = FacebookRewardedAgent(info.getString("reward_PlacementID", "YOUR_PLACEMENT_ID", null))

    override fun initBidding(typeId: Int, info: MediationInfo, size: AdSize?): BiddingUnit? {
        if (info.isDemo) return null
        // Bidding needs both ids, and it is also skipped in demo mode, for an unknown typeId and
        // for an empty placement id.
        if (appID.isEmpty() || platformId.isEmpty()) return null
        // 1 - banner, 2 - interstitial, 4 - rewarded
        val placementId = when (typeId) {
            1 -> info.getString("banner_rtb", "YOUR_BANNER_RTB_ID", "")
            2 -> info.getString("inter_rtb", "YOUR_INTER_RTB_ID", "")
            4 -> info.getString("reward_rtb", "YOUR_REWARD_RTB_ID", "")
            else -> return null
        }
        if (placementId.isEmpty()) return null
        return FacebookBiddingUnit(typeId, info, appID, platformId, placementId, size)
    }
}
