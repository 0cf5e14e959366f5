package com.cleversolutions.adapters.fairbid

import android.content.Context
import com.cleversolutions.ads.AdsSettings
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

    private var demandSource: String = "FairBid"
    private var priceAccuracy = 1

    override fun getDemandSource(): String {
        return demandSource
    }

    fun setDemandSource(value: String) {
        demandSource = value
    }

    override fun getPriceAccuracy(): Int {
        return priceAccuracy
    }

    fun setPriceAccuracy(value: Int) {
        priceAccuracy = value
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && agent?.isAdCached == true
    }

    override fun bid(context: Context, timeout: Int, adSettings: AdsSettings, floorCPM: String) {
        // Type 1 is banner, 2 interstitial, 4 rewarded; any other type throws NotImplementedError.
        val agent: MediationAgent = when (getType()) {
            1 -> {
                FairBidBannerAgent(this)
            }
            2 -> {
                InterstitialAgent(placement.toString(), this)
            }
            4 -> {
                RewardedAgent(placement.toString(), this)
            }
            else -> {
                throw NotImplementedError()
            }
        }
        initAgentOnBidRequest(agent)
        agent.beginRequest()
    }

    /**
     * The win notice answers immediately with an empty JSON response.
     */
    override fun sendWinNotice(sortedPrice: Double, listener: BiddingResponseListener) {
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(winSortedIndex: Int, winSortedPrice: Double) {
        // A loss only clears state when the cached bid has expired, dropping the agent and bid so
        // a new bid can be made.
        if (isExpired) {
            getAgent()?.log("Loaded ad has Expired")
            setAgent(null)
            resetBid()
        }
    }

    override fun initAgent(): MediationAgent {
        return agent!!
    }

    fun handleImpression(agent: MediationAgent, impressionData: ImpressionData) {
        // Callbacks from an agent that is no longer current are ignored.
        if (agent != getAgent()) return
        setDemandSource("${impressionData.demandSource ?: "FairBid"}")
        val sortedPrice: Double
        // A negative payout or undisclosed accuracy means no usable price, so an estimated network
        // eCPM is used and accuracy is marked 2.
        if (impressionData.netPayout < 0.0
            || impressionData.priceAccuracy == ImpressionData.PriceAccuracy.UNDISCLOSED) {
            // Price not provided by this DSP
            agent.warning("Loaded with unknown price from " + getDemandSource())
            agent.setPriceAccuracy(2)
            setPriceAccuracy(2)
            // Normalizes any casing of "facebook" to "Facebook" before the eCPM lookup.
            if (getDemandSource().equals("facebook", true))
                setDemandSource("Facebook")
            sortedPrice = findNetworkECPM(getDemandSource(), getType())
        } else {
            agent.setPriceAccuracy(1)
            setPriceAccuracy(1)
            // Net payout is per impression; multiplying by 1000 gives CPM, so 0.002 becomes 2.0.
            sortedPrice = impressionData.netPayout * 1000
        }
        setBid(BidResponse(
                JSONObject().put("demand", getDemandSource()),
                "", "", impressionData.currency, sortedPrice, "")
        )
        // Expiry is set before reporting the load so the cached bid carries its expiry.
        setExpiredDelay()
        agent.onAdLoaded()
        onRequestSuccess()
    }

    fun handleError(agent: MediationAgent, message: String) {
        if (agent != getAgent()) return
        agent.onAdFailedToLoad(message)
        // Failures are reported as bidding error 204 with the given message.
        onBidRequestFailed(BiddingError(204, message, null), null, -1L)
    }
}
