/*
 * Runs one FairBid bid for a banner, interstitial or rewarded placement and turns the loaded ad's
 * impression data into a bid. bid creates the matching agent and starts its request, and the
 * agents call back handleImpression on success or handleError on failure. handleImpression stores
 * the demand source, price accuracy and BidResponse, then starts the expiry timer and signals
 * success.
 */
package com.cleversolutions.adapters.fairbid

import android.content.Context
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.PriceAccuracy
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.fyber.fairbid.ads.ImpressionData
import org.json.JSONObject

class FairBidBiddingUnit(
    unitType: Int,
    info: MediationInfo,
    val placement: Int
) : BiddingUnit(unitType, info, false) {

    private var demandSourceValue: String = "FairBid"
    private var priceAccuracyValue = 1

    override val demandSource: String
        get() {
        return demandSourceValue
    }

    fun setDemandSource(value: String) {
        demandSourceValue = value
    }

    override val priceAccuracy: Int
        get() {
        return priceAccuracyValue
    }

    fun setPriceAccuracy(value: Int) {
        priceAccuracyValue = value
    }

    override val isAdCached: Boolean
        get() {
        // Cached only when the base state says so and an agent exists and reports its ad cached; a
        // null agent yields false.
        return super.isAdCached && agent?.isAdCached == true
    }

    /**
     * Any type other than banner, interstitial or rewarded throws NotImplementedError before an
     * agent is created.
     */
    override fun bid(context: Context, testAd: Int, adSettings: AdsSettings, floor: String) {
        val agent: MediationAgent = when (type) {
            AdTypeFlags.Banner -> {
                FairBidBannerAgent(this)
            }
            AdTypeFlags.Interstitial -> {
                InterstitialAgent(placement.toString(), this)
            }
            AdTypeFlags.Rewarded -> {
                RewardedAgent(placement.toString(), this)
            }
            else -> {
                throw NotImplementedError()
            }
        }
        initAgentOnBidRequest(agent)
        agent.beginRequest()
    }

    override fun sendWinNotice(nextPrice: Double, listener: BiddingResponseListener) {
        // Answers the win at once with an empty JSON object; nothing is sent to FairBid here.
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(reason: Int, highestPrice: Double) {
        // A loss keeps the loaded ad unless it has expired; then the agent and bid are cleared so
        // the next auction needs a fresh request.
        if (isExpired()) {
            agent?.log("Loaded ad has Expired")
            agent = null
            resetBid()
        }
    }

    override fun initAgent(): MediationAgent {
        // Throws if no agent is set, for example after an expired loss notice cleared it.
        return agent!!
    }

    fun handleImpression(agent: MediationAgent, impressionData: ImpressionData) {
        if (agent != agent) return
        setDemandSource(impressionData.demandSource ?: "FairBid")
        val price: Double
        // A negative payout or undisclosed accuracy means no usable price, so the price falls back
        // to findNetworkECPM for the demand source and ad type.
        if (impressionData.netPayout < 0.0
            || impressionData.priceAccuracy == ImpressionData.PriceAccuracy.UNDISCLOSED) {
            // Price not provided by this DSP
            agent.warning("Loaded with unknown price from " + demandSource)
            agent.priceAccuracy = PriceAccuracy.UNDISCLOSED
            setPriceAccuracy(PriceAccuracy.UNDISCLOSED)
            // Matches any casing of facebook and stores it as Facebook before the lookup.
            if (demandSource.equals("facebook", true))
                setDemandSource("Facebook")
            price = findNetworkECPM(demandSource, type)
        } else {
            agent.priceAccuracy = PriceAccuracy.BID
            setPriceAccuracy(PriceAccuracy.BID)
            // Payout is scaled by 1000: a netPayout of 0.004 gives a price of 4.0.
            price = impressionData.netPayout * 1000
        }
        bid = (BidResponse(
                JSONObject().put("demand", demandSource),
                "", "", impressionData.currency, price, "")
        )
        setExpiredDelay()
        agent.onAdLoaded()
        onRequestSuccess()
    }

    fun handleError(agent: MediationAgent, message: String) {
        if (agent != agent) return
        agent.onAdFailedToLoad(message)
        // Reported as bidding error 204 with the agent's message.
        onBidRequestFailed(BiddingError(204, message, null), null, -1L)
    }
}
