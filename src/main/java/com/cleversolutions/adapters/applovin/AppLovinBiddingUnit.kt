/*
 * Runs one AppLovin MAX bid per request. bid creates a format-specific agent, and that agent's
 * load callbacks return to handleLoadedAd or handleLoadFailed. A loaded ad's revenue becomes the
 * bid price and its network becomes demandSource. The ad is kept for two minutes so that a later
 * bid can reuse it without reloading. Callbacks from an agent that is no longer current are
 * ignored, loss notices drop an expired ad, and win notices reply with an empty JSON object.
 */
package com.cleversolutions.adapters.applovin

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class AppLovinBiddingUnit(
    type: Int,
    info: MediationInfo,
    private val unitId: String,
    private val adapter: AppLovinAdapter
) : BiddingUnit(type, info, false) {

    private var demandSourceValue: String = "AppLovin"
    private var loadedAd: MaxAd? = null

    override val demandSource: String
        get() {
        return demandSourceValue
    }

    fun setDemandSource(source: String) {
        demandSourceValue = source
    }

    fun getUnitId(): String = unitId

    fun getSdk(): AppLovinSdk = adapter.sdk

    /**
     * Reports cached only when the base state, the presence of a current agent and that agent's
     * own cache all agree.
     */
    override val isAdCached: Boolean
        get() {
        val ad = agent
        return super.isAdCached && ad != null && ad.isAdCached
    }

    override fun bid(context: Context, testAd: Int, adSettings: AdsSettings, floor: String) {
        var agent = agent
        // Reuses a still-cached ad by replaying its load result, which sets the price again and
        // restarts the two-minute expiry.
        if (agent != null && loadedAd != null && agent.isAdCached) {
            handleLoadedAd(agent, loadedAd)
            return
        }
        // 1 = banner, 2 = interstitial, 4 = rewarded
        agent = when (type) {
            AdTypeFlags.Banner -> AppLovinBannerAgent(this)
            AdTypeFlags.Interstitial -> AppLovinInterstitialAgent(this)
            AdTypeFlags.Rewarded -> AppLovinRewardedAgent(this)
            else -> throw NotImplementedError()
        }
        // The agent has to be registered with the unit before beginRequest, because the load
        // handlers ignore any agent that is not the current one.
        initAgentOnBidRequest(agent)
        agent.beginRequest()
    }

    override fun resetBid() {
        super.resetBid()
        loadedAd = null
    }

    /**
     * Only valid after bid has created an agent; before that, the !! throws.
     */
    override fun initAgent(): MediationAgent {
        return agent!!
    }

    fun handleLoadedAd(agent: MediationAgent, ad: MaxAd?) {
        // Callbacks from an agent left over from an earlier bid are dropped, so they cannot
        // overwrite the current result.
        if (this.agent != agent)
            return
        if (ad == null) {
            val error = "Loaded but ad info is null"
            agent.onAdFailedToLoad(error)
            onBidRequestFailed(error)
            return
        }
        val revenue = ad.revenue
        // Negative revenue is treated as missing price information.
        if (revenue < 0) {
            val error = "Loaded but Revenue info is empty"
            agent.onAdFailedToLoad(error)
            onBidRequestFailed(error)
            return
        }
        // MAX revenue is per impression while the bid is per thousand impressions; for example,
        // revenue 0.0025 becomes a price of 2.5 USD.
        bid = (BidResponse(JSONObject(), "", "", "USD", revenue * 1000.0, ""))
        setDemandSource(ad.networkName)
        loadedAd = ad
        setExpiredAfter(TimeUnit.MINUTES.toMillis(2))
        agent.onAdLoaded()
        onRequestSuccess()
    }

    fun handleLoadFailed(agent: MediationAgent, adUnitId: String?, error: MaxError?) {
        if (this.agent != agent)
            return
        loadedAd = null
        if (error == null) {
            val errorText = "No Fill"
            agent.onAdFailedToLoad(errorText)
            onBidRequestFailed(errorText)
        } else {
            // The bidding error carries MAX's code, plus the message and load failure info joined
            // with '|'.
            agent.onAdFailedToLoad(error.message)
            onBidRequestFailed(
                BiddingError(
                    error.code,
                    error.message + '|' + error.adLoadFailureInfo,
                    null
                ),
                null,
                -1L
            )
        }
    }

    override fun sendLossNotice(reason: Int, price: Double) {
        // An ad that has not expired is kept after a loss, so a later bid can reuse it.
        if (isExpired()) {
            agent?.log("Loaded ad has Expired")
            agent = null
            resetBid()
        }
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        listener.onBidResponse(JSONObject())
    }
}
