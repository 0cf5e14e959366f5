/*
 * Holds one FairBid placement as a CAS bidding unit. bid() builds a new agent for the format,
 * registers it and starts its request. The agent reports back through onImpressionLoaded or
 * onAgentLoadFailed, which turn the outcome into a bid or a failure. A loaded bid expires two
 * minutes later, and a loss notice on an expired bid drops the agent.
 */
package com.cleversolutions.adapters.fairbid

import android.content.Context
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.fyber.fairbid.ads.ImpressionData
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class FairBidUnit(
    type: Int,
    info: MediationInfo,
    val placementId: Int
) : BiddingUnit(type, info, false) {

    override var demandSource: String = "FairBid"

    override val isAdCached: Boolean
        get() = super.isAdCached && agent?.isAdCached == true

    override fun bid(context: Context, testAd: Int, adSettings: AdsSettings, floor: String) {
        // Only types 1, 2 and 4 reach here, matching the units that FairBidAdapter.initBidding
        // creates.
        val agent: MediationAgent = when (type) {
            1 -> FairBidBannerAgent(this)
            2 -> FairBidInterstitialAgent(placementId.toString(), this)
            4 -> FairBidRewardedAgent(placementId.toString(), this)
            else -> throw NotImplementedError()
        }
        initAgentOnBidRequest(agent)
        agent.beginRequest()
    }

    /**
     * Requires bid() to have set the agent first.
     */
    override fun initAgent(): MediationAgent = agent!!

    fun onImpressionLoaded(fbAgent: MediationAgent, info: ImpressionData) {
        // Callbacks from an agent replaced by a later bid() are ignored.
        if (fbAgent != agent) return

        // netPayout is per impression, so 0.0025 becomes a CPM of 2.5. An undisclosed or
        // non-positive price falls back to 0.001, and only the undisclosed case sets accuracy 2.
        val cpmPrice = if (info.priceAccuracy == ImpressionData.PriceAccuracy.UNDISCLOSED) {
            fbAgent.warning("Loaded with unknown price")
            fbAgent.priceAccuracy = 2
            0.001 // Minimal CPM price
        } else info.netPayout.let { if (it > 0) it * 1000 else {
            fbAgent.warning("Loaded with zero price")
            0.001 // Minimal CPM price
        } }
        setBid(BidResponse(
            JSONObject(),
            "",
            "",
            info.currency,
            cpmPrice,
            ""
        ))
        // Keeps the reported network name, or FairBid when none is given.
        demandSource = info.demandSource ?: "FairBid"
        setExpiredAfter(TimeUnit.MINUTES.toMillis(2))
        fbAgent.onAdLoaded()
        onRequestSuccess()
    }

    fun onAgentLoadFailed(fbAgent: MediationAgent, error: String) {
        if (fbAgent != agent) return
        fbAgent.onAdFailedToLoad(error)
        onBidRequestFailed(error)
    }

    override fun sendWinNotice(winPrice: Double, listener: BiddingResponseListener) {
        // Answers at once with an empty JSON object; no notice is sent to FairBid.
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(reason: Int, lossPrice: Double) {
        // A loss on a still valid bid keeps the loaded ad; only an expired one is dropped and its
        // bid reset.
        if (isExpired) {
            agent?.log("Loaded ad has Expired")
            agent = null
            resetBid()
        }
    }
}
