/*
 * Loads and shows one full-screen interstitial. requestAd moves to the main thread, where an
 * InterstitialAd bound to the current activity is created, stored and loaded with an optional bid.
 * Readiness is checked against the SDK state on the main thread. Both an error and a dismissal
 * destroy the ad and clear the field, so a new request is needed after each close.
 */
package com.cleversolutions.adapters.audiencenet

import com.cleversolutions.ads.mediation.MediationAgent
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAd.InterstitialAdLoadConfigBuilder
import com.facebook.ads.InterstitialAdListener

class AudienceNetworkInterstitialAgent(
    private val placementId: String,
    private val bid: String?
) : MediationAgent(), InterstitialAdListener {

    private var interstitialAd: InterstitialAd? = null

    override val versionInfo: String
        get() = "6.6.0"

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        val interstitialAd = InterstitialAd(findActivity(), placementId)
        this.interstitialAd = interstitialAd
        val builder: InterstitialAdLoadConfigBuilder = interstitialAd.buildLoadAdConfig()
            .withAdListener(this)
        bid?.let {
            builder.withBid(it)
            warning("Request with bid: $it")
        }
        interstitialAd.loadAd(builder.build())
    }

    /**
     * Requires base readiness and a positive SDK check run through the main-thread path.
     */
    override fun isAdReady() =
        super.isAdReady() && checkAdReadyMainThread()

    override fun isAdReadyMainThread(): Boolean {
        val interstitialAd = interstitialAd
        // The ad must be loaded and not invalidated by the SDK.
        return interstitialAd != null && interstitialAd.isAdLoaded && !interstitialAd.isAdInvalidated
    }

    override fun showAd() {
        // Precondition: a loaded ad must exist; after an error, dismissal or dispose the field is
        // null and this throws.
        interstitialAd!!.show()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is InterstitialAd) {
            target.destroy()
        }
    }

    // =========================
    // InterstitialAd callbacks:
    // =========================

    override fun onError(ad: Ad?, adError: AdError?) {
        // The failed ad is destroyed before reporting; the message is built as in the banner
        // agent.
        destroyMainThread(interstitialAd)
        interstitialAd = null
        if (adError == null) {
            onAdFailedToLoad("Error is NULL")
        } else {
            onAdFailedToLoad(adError.errorMessage + " Code " + adError.errorCode, 180f)
        }
    }

    override fun onAdLoaded(ad: Ad?) {
        onAdLoaded()
    }

    /**
     * Shown is reported on display; impression logging is ignored.
     */
    override fun onInterstitialDisplayed(ad: Ad?) {
        onAdShown()
    }

    override fun onAdClicked(ad: Ad?) {
        onAdClicked()
    }

    /**
     * The ad is destroyed before the close is reported.
     */
    override fun onInterstitialDismissed(ad: Ad?) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        onAdClosed()
    }

    override fun onLoggingImpression(ad: Ad?) {}

}
