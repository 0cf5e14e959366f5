/*
 * Loads and shows FairBid interstitials for one placement and reports load results to the owning
 * FairBidBiddingUnit. requestAd registers this agent as the interstitial listener and requests the
 * placement; onAvailable passes impression data to handleImpression, while no fill goes to
 * handleError. Show, click and hide callbacks map to the agent's own events.
 */
package com.cleversolutions.adapters.fairbid

import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.interstitial.InterstitialListener

/**
 * Implements () -> Unit so FunctionRunnable can wrap it for a delayed retry.
 */
class InterstitialAgent(private val placementId: String, private val bidding: FairBidBiddingUnit)
    : MediationAgent(), InterstitialListener, () -> Unit {

    override val versionInfo: String
        get() = "3.18.0"

    override fun requestAd() {
        Interstitial.setInterstitialListener(this)
        Interstitial.request(placementId)
    }

    override fun isAdReady(): Boolean {
        // Ready only when the base checks pass and FairBid still has an ad for this placement.
        return super.isAdReady() && Interstitial.isAvailable(placementId)
    }

    override fun showAd() {
        Interstitial.show(placementId, findActivity())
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

    /**
     * Runs the single retry; an exception is reported as a load failure rather than thrown.
     */
    fun tryLoad() {
        try {
            notifyLoaded(false)
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString())
        }
    }

    override fun invoke() {
        tryLoad()
    }

    private fun notifyLoaded(retry: Boolean) {
        val impressionData = Interstitial.getImpressionData(placementId)
        if (impressionData == null) {
            // When impression data is missing right after onAvailable, one retry is scheduled on
            // CASHandler.main after a 1000 delay; the retry passes false, so a second miss becomes
            // a load error.
            if (retry) {
                warning("Loaded but Impression Data is null")
                CASHandler.main(1000, FunctionRunnable(this))
            } else {
                bidding.handleError(this, "Loaded but Impression Data is null")
            }
            return
        }
        bidding.handleImpression(this, impressionData)
    }
}
