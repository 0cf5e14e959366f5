/*
 * Runs MAX bidding for a banner, interstitial or rewarded slot: bid creates a fresh MAX agent and
 * starts loading, and that agent calls back into handleLoadedAd or handleLoadFailure. A loaded ad
 * is turned into a bid price and demand name, and an expired bid is dropped on a loss notice. The
 * current agent is shared state: callbacks from any other loader are ignored, and initAgent relies
 * on bid having set it.
 */
package com.cleversolutions.adapters.applovin

import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject
import java.util.Locale

internal class AppLovinBiddingUnit(
        type: Int,
        data: MediationInfo,
        private val unitId: String,
        private val adapter: AppLovinAdapter
) : BiddingUnit(type, data, false) {

    override var demandSource = "MAX"
    override var priceAccuracy = 1

    val sdk: AppLovinSdk
        get() = adapter.sdk

    /**
     * Cached only when both the base bid and the current agent hold an ad.
     */
    override fun isAdCached(): Boolean {
        return super.isAdCached() && agent?.isAdCached() == true
    }

    override fun bid(context: Context, testAd: Int, adSettings: AdsSettings, floor: String) {
        // 1 - banner, 2 - interstitial, 4 - rewarded
        val agent = when (type) {
            1 -> MaxBannerAgent(this)
            2 -> MaxInterstitialAgent(this)
            4 -> MaxRewardedAgent(this)
            else -> throw NotImplementedError()
        }
        initAgentOnBidRequest(agent)
        agent.beginRequest()
    }

    /**
     * A loss leaves a still valid ad loaded; only an expired one is logged, dropped and its bid
     * reset.
     */
    override fun sendLossNotice(reason: Int, price: Double) {
        if (isExpired) {
            agent?.log("Ad has Expired")
            agent = null
            resetBid()
        }
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        listener.onBidResponse(JSONObject())
    }

    /**
     * Non-null only after bid has run; calling it earlier throws NullPointerException.
     */
    override fun initAgent(): MediationAgent {
        return agent!!
    }

    fun handleLoadedAd(loader: MediationAgent, ad: MaxAd?) {
        // Ignores results from a loader that a newer bid replaced or a loss notice dropped.
        if (this.agent != loader) return
        if (ad == null) {
            loader.onAdFailedToLoad("Loaded but ad info is null")
            onBidRequestFailed("Loaded but ad info is null")
            return
        }
        demandSource = ad.networkName
        val bidECPMClear: Double = when {
            // Negative revenue is handled as an unknown price: accuracy becomes 2 and the eCPM
            // comes from findNetworkECPM under a renamed network, e.g. "TikTok" is looked up as
            // Pangle.
            ad.revenue < 0.0 -> {
                loader.warning("Loaded with unknown price from $demandSource")
                loader.setPriceAccuracy(2).also {
                    priceAccuracy = 2
                }
                // The ENGLISH locale keeps the lowercase match independent of the device language.
                when (demandSource.toLowerCase(Locale.ENGLISH)) {
                    "facebook" -> {
                        demandSource = "Facebook"
                    }
                    "tiktok" -> {
                        demandSource = "Pangle"
                    }
                    "applovin" -> {
                        demandSource = adapter.net
                    }
                }
                findNetworkECPM(demandSource, type)
            }
            else -> {
                loader.setPriceAccuracy(1).also {
                    priceAccuracy = 1
                }
                // Revenue is scaled by 1000 into an eCPM, e.g. 0.0025 becomes 2.5.
                ad.revenue * 1000
            }
        }
        setBid(BidResponse(JSONObject().put("demand", demandSource), "", "",
                "USD", bidECPMClear, ""))
        // Bid and expiry are set before onRequestSuccess, so the price is already in place when
        // success is reported.
        setExpiredDelay()
        onRequestSuccess()
    }

    fun handleLoadFailure(loader: MediationAgent, adUnitId: String?, error: MaxError?) {
        if (this.agent != loader) return
        // A null error is reported as No Fill; otherwise the code is kept and the message is
        // joined to the load failure info with a pipe.
        if (error == null) {
            onBidRequestFailed("No Fill")
        } else onBidRequestFailed(BiddingError(error.code
                , error.message + "|" + error.adLoadFailureInfo, null), null, -1L)
    }
}
