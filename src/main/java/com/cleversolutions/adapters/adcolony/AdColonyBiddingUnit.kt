/*
 * Builds an OpenRTB bid request for one zone, adds the adapter's collected signals and SSP id, and
 * posts it to the fixed bid URL. The base class handles the response before this unit checks for
 * markup. A bid that has markup succeeds, and initAgent then wraps that markup in an agent of the
 * unit's type.
 */
package com.cleversolutions.adapters.adcolony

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
 * AdColony bid: an OpenRTB request with the SDK's collected signals for the zone [zoneId]; the
 * winning markup is loaded by the zone's agent.
 */
internal class AdColonyBiddingUnit(
    type: Int,
    info: MediationInfo,
    private val zoneId: String,
    private val adapter: AdColonyAdapter,
    private val size: AdSize?
) : BiddingUnit(type, info, true) {

    /**
     * Interstitial and rewarded share one agent class told apart by the flag; any type other than
     * these three throws NotImplementedError.
     */
    override fun initAgent(): MediationAgent = when (type) {
        AdTypeFlags.Banner -> AdColonyBannerAgent(zoneId, adMarkup)
        AdTypeFlags.Interstitial -> AdColonyInterstitialAgent(zoneId, false, adMarkup)
        AdTypeFlags.Rewarded -> AdColonyInterstitialAgent(zoneId, true, adMarkup)
        else -> throw NotImplementedError()
    }

    override fun bid(context: Context, testAd: Int, adSettings: AdsSettings, floor: String) {
        // Without collected signals no request is sent, and the bid fails at once.
        if (adapter.signals.isEmpty()) {
            onBidRequestFailed("Signals are not collected")
            return
        }
        val request = createOpenRtbRequest(context, zoneId, floor, size, adapter.appID,
            adapter.publisherId, testAd, adSettings)
            .put("user", JSONObject().put("ext", JSONObject().put("signals", adapter.signals)))
            .put("ext", JSONObject().put("ssp_id", adapter.sspId))
        processPOSTRequest(BID_URL, request.toString())
    }

    override fun handlePOSTResponse(response: JSONObject) {
        super.handlePOSTResponse(response)
        // A null or empty markup counts as no bid: the failure carries code 204 and the response.
        if (adMarkup.isNullOrEmpty()) {
            onBidRequestFailed(BiddingError(204, "No bid markup", response), null, -1)
        } else onRequestSuccess()
    }

    private companion object {
        const val BID_URL = "https://bid.adcolony.com/bid"
    }
}
