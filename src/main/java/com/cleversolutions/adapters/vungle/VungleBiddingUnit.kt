/*
 * Builds an OpenRTB bid request for one placement, tagged with the SDK version, and posts it to a
 * host derived from the end point id. The base class handles the response before this unit checks
 * for markup. A bid with markup succeeds, and initAgent then wraps it in a banner or fullscreen
 * agent.
 */
package com.cleversolutions.adapters.vungle

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject

/**
 * Vungle header bid: an OpenRTB request to the publisher's end point for the [placement]; the
 * winning markup is loaded by the placement's agent.
 */
internal class VungleBiddingUnit(
    type: Int,
    info: MediationInfo,
    private val placement: String,
    private val appId: String,
    private val publisherId: String,
    private val sdkVersion: String,
    private val endPointId: String,
    private val size: AdSize?
) : BiddingUnit(type, info, true) {

    /**
     * Any type other than banner, rewarded included, gets the fullscreen agent.
     */
    override fun initAgent(): MediationAgent =
        if (type == AdTypeFlags.Banner) VungleBannerAgent(placement, adMarkup)
        else VungleFullscreenAgent(placement, adMarkup)

    override fun bid(context: Context, testAd: Int, adSettings: AdsSettings, floor: String) {
        val request = createOpenRtbRequest(context, placement, floor, size, appId, publisherId,
            testAd, adSettings)
            .put("ext", JSONObject().put("sdk_version", sdkVersion))
        processPOSTRequest("https://$endPointId.vungle.com/bid", request.toString())
    }

    override fun handlePOSTResponse(response: JSONObject) {
        super.handlePOSTResponse(response)
        // A null or empty markup fails the bid with code 204 and the response.
        if (adMarkup.isNullOrEmpty()) {
            onBidRequestFailed(BiddingError(204, "No bid markup", response), null, -1)
        } else onRequestSuccess()
    }
}
