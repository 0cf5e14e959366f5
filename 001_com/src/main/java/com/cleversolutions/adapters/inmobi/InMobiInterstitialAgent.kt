/*
 * Wraps an InMobi interstitial for CAS mediation and optional InMobi bidding. The
 * InMobiInterstitial is created lazily on the main thread and kept in one field that requestBid
 * and onRequestMainThread both reuse; disposeAd clears it so the next request builds a fresh one.
 * With a bidding unit, requestBid preloads to get a bid, and a later requestAd finishes loading
 * through the preload manager. A single inner listener sends fetch results to the bidding unit and
 * load, display, click and reward events to the agent.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import androidx.annotation.MainThread
import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import java.util.HashMap

class InMobiInterstitialAgent(
    private val placementId: Long,
    bidding: InMobiBiddingUnit?
) : MediationAgent(), InMobiBiddingUnit.BiddingAgent {

    /**
     * Created once per agent and shared by every InMobiInterstitial this agent builds.
     */
    private val listener = InterstitialListener(bidding)
    private var interstitial: InMobiInterstitial? = null

    override val versionInfo: String
        get() = InMobiSdk.getVersion()

    @MainThread
    fun createInterstitial(activity: Activity): InMobiInterstitial {
        val ad = InMobiInterstitial(activity, placementId, listener)
        interstitial = ad
        // Pass the COPPA flag when the tagged audience is known
        val taggedAudience = adSettings.taggedAudience
        // A tagged audience of 0 sends no extras; 1 sends coppa "1" and any other value sends "0".
        if (taggedAudience != 0) {
            val extras = HashMap<String, String>()
            extras["coppa"] = if (taggedAudience == 1) "1" else "0"
            ad.setExtras(extras)
        }
        return ad
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val ad = interstitial ?: createInterstitial(findActivity())
        // A bidding agent already preloaded in requestBid, so it completes that preload instead of
        // starting a separate load.
        if (listener.bidding != null) ad.preloadManager.load()
        else ad.load()
    }

    override fun requestBid(context: Context, bidding: InMobiBiddingUnit) {
        // A context that is not an Activity falls back to findActivity().
        val ad = interstitial ?: createInterstitial(context as? Activity ?: findActivity())
        ad.preloadManager.preload()
    }

    /**
     * Both the base state and InMobi's own readiness must agree.
     */
    override val isAdReady: Boolean
        get() = super.isAdReady && interstitial?.isReady == true

    override val isAdCached: Boolean
        get() = super.isAdCached && interstitial != null

    override fun showAd() {
        // Precondition: a request must have created the interstitial, and disposeAd must not have
        // run since.
        interstitial!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial = null
    }

    private inner class InterstitialListener(
        val bidding: InMobiBiddingUnit?
    ) : InterstitialAdEventListener() {
        override fun onAdLoadSucceeded(interstitialAd: InMobiInterstitial, payload: AdMetaInfo) {
            onAdLoaded()
        }

        override fun onAdLoadFailed(interstitialAd: InMobiInterstitial, loadError: InMobiAdRequestStatus) {
            // Load errors are handed to InMobiBiddingHelper together with this agent.
            InMobiBiddingHelper.onLoadFailed(this@InMobiInterstitialAgent, loadError)
        }

        override fun onAdFetchSuccessful(interstitialAd: InMobiInterstitial, payload: AdMetaInfo) {
            // Fetch callbacks come from the preload and only matter when a bidding unit was given.
            bidding?.onBidSuccess(this@InMobiInterstitialAgent, payload)
        }

        override fun onAdFetchFailed(interstitialAd: InMobiInterstitial, fetchError: InMobiAdRequestStatus) {
            bidding?.onBidFailure(this@InMobiInterstitialAgent, fetchError)
        }

        override fun onAdClicked(interstitialAd: InMobiInterstitial, params: MutableMap<Any, Any>) {
            this@InMobiInterstitialAgent.onAdClicked()
        }

        override fun onAdDisplayed(interstitialAds: InMobiInterstitial, payload: AdMetaInfo) {
            onAdShown()
        }

        override fun onAdDisplayFailed(interstitialAd: InMobiInterstitial) {
            showFailed("Internal")
        }

        override fun onAdDismissed(interstitialAd: InMobiInterstitial) {
            onAdClosed()
        }

        /**
         * Unlocked rewards count as the ad being completed.
         */
        override fun onRewardsUnlocked(interstitialAd: InMobiInterstitial, rewards: MutableMap<Any, Any>) {
            onAdCompleted()
        }
    }
}
