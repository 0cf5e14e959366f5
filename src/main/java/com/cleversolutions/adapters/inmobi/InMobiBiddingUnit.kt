/*
 * Runs one InMobi bid. bid creates an agent for the ad type, registers it and asks it on the main
 * thread to preload. The agent reports back through onFetchSucceeded or onFetchFailed, which
 * ignore callbacks from any agent that is no longer current. Success records the price and bid
 * info, takes the demand source from the response and sets a two-minute expiry. A loss notice
 * discards the agent only once the bid has expired.
 */
package com.cleversolutions.adapters.inmobi

import android.content.Context
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class InMobiBiddingUnit(
    type: Int,
    settings: MediationInfo,
    private val placementId: Long
) : BiddingUnit(type, settings, false) {

    /**
     * Stays "InMobi" until a successful fetch supplies an adSourceName.
     */
    private var demandSourceValue: String = "InMobi"

    override val demandSource: String
        get() {
        return demandSourceValue
    }

    fun setDemandSource(value: String) {
        demandSourceValue = value
    }

    override fun bid(context: Context, testAd: Int, adSettings: AdsSettings, floor: String) {
        // Only Banner gets a banner agent; every other type, rewarded included, uses the
        // interstitial agent.
        val newAgent: MediationAgent = if (type == AdTypeFlags.Banner)
            InMobiBannerAgent(placementId, this)
        else
            InMobiInterstitialAgent(placementId, this)
        initAgentOnBidRequest(newAgent)
        // The runnable reads the agent field, not newAgent, so it preloads whichever agent is
        // current when it runs.
        CASHandler.main(Runnable {
            // The agent is cast to BiddingListener, so each agent class created above must implement
            // it.
            try {
                (agent as BiddingListener).preload(context, this)
            } catch (t: Throwable) {
                onBidRequestFailed(t.toString())
            }
        })
    }

    override fun initAgent(): MediationAgent {
        // Throws if no bid has set an agent yet or an expired loss notice has cleared it.
        return agent!!
    }

    interface BiddingListener {
        @MainThread
        fun preload(context: Context, bidUnit: InMobiBiddingUnit)
    }

    fun onFetchSucceeded(agent: MediationAgent, metaInfo: AdMetaInfo) {
        // Stale callbacks from a replaced agent are dropped so they can't overwrite the current
        // bid.
        if (this.agent != agent) return
        val details = metaInfo.getBidInfo()
        setDemandSource(details.optString("adSourceName", "InMobi"))
        // The price comes from metaInfo.getBid and is always labelled USD.
        bid = (BidResponse(details, "", "", "USD", metaInfo.getBid(), ""))
        // The bid expires after 120000 ms.
        setExpiredAfter(TimeUnit.MINUTES.toMillis(2))
        onRequestSuccess()
    }

    fun onFetchFailed(agent: MediationAgent, error: InMobiAdRequestStatus) {
        if (this.agent != agent) return
        onBidRequestFailed(error.getMessage())
    }

    override fun sendWinNotice(bid: Double, listener: BiddingResponseListener) {
        // Acknowledges a win with an empty JSON object and sends nothing to InMobi.
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(reason: Int, bid: Double) {
        // A loss on a still-fresh bid keeps the loaded agent and bid; only an expired one is
        // cleared and reset.
        if (isExpired()) {
            agent?.log("Loaded ad has Expired")
            agent = null
            resetBid()
        }
    }
}
