/*
 * Loads and shows FairBid rewarded ads for one placement and reports load results to the owning
 * FairBidBiddingUnit. requestAd registers this agent as the rewarded listener and requests the
 * placement; onAvailable passes impression data to handleImpression, and no fill goes to
 * handleError. The agent is itself the Runnable used for a delayed retry when impression data
 * arrives late.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.rewarded.RewardedListener

class RewardedAgent(private val placementId: String, private val bidding: FairBidBiddingUnit)
    : MediationAgent(), RewardedListener, Runnable {

    /**
     * Stays FairBid; nothing in this class changes it.
     */
    private var networkValue: String = "FairBid"

    override val network: String
        get() = networkValue

    override val versionInfo: String
        get() = "3.18.0"

    override fun requestAd() {
        Rewarded.setRewardedListener(this)
        Rewarded.request(placementId)
    }

    override fun isAdReady(): Boolean {
        return super.isAdReady() && Rewarded.isAvailable(placementId)
    }

    override fun showAd() {
        Rewarded.show(placementId, findActivity())
    }

    override fun onRequestStart(placement: String) {
        // Unused
    }

    override fun onAvailable(placement: String) {
        notifyLoaded(true)
    }

    override fun onUnavailable(placement: String) {
        bidding.handleError(this, "No Fill")
    }

    override fun onShow(placement: String, impressionData: ImpressionData) {
        onAdShown()
    }

    override fun onShowFailure(placement: String, impressionData: ImpressionData) {
        showFailed("Internal")
    }

    override fun onClick(placement: String) {
        onAdClicked()
    }

    override fun onHide(placement: String) {
        onAdClosed()
    }

    override fun onCompletion(placement: String, isSuccess: Boolean) {
        // A completion without success raises no completion event.
        if (isSuccess) onAdCompleted()
    }

    override fun run() {
        // Second attempt; an exception is reported as a load failure rather than thrown.
        try {
            notifyLoaded(false)
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString())
        }
    }

    private fun notifyLoaded(retry: Boolean) {
        val impressionData = Rewarded.getImpressionData(placementId)
        if (impressionData == null) {
            // Missing data on onAvailable schedules this agent to run once on CASHandler.main
            // after a 1000 delay; run passes false, so a second miss calls handleError.
            if (retry) {
                warning("Loaded but Impression Data is null")
                CASHandler.main(1000, this)
            } else {
                bidding.handleError(this, "Loaded but Impression Data is null")
            }
            return
        }
        bidding.handleImpression(this, impressionData)
    }
}
