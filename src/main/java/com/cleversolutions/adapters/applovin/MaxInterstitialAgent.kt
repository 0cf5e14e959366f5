/*
 * Wraps an AppLovin MAX interstitial, taking unit id and SDK from the AppLovinBiddingUnit. Each
 * requestAd builds a new MaxInterstitialAd on the current activity, registers this agent as its
 * listener and loads it. Load results go to the base class and then to the unit. isAdCached needs
 * the instance to report ready, showAd shows it, and disposeAd destroys it. Display, hide and
 * click callbacks become shown, closed and clicked events, and a display failure goes through
 * showFailed.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class MaxInterstitialAgent(private val unit: AppLovinBiddingUnit)
    : MediationAgent(), MaxAdListener {

    override val versionInfo: String
        get() = AppLovinSdk.VERSION

    private var interstitialAd: MaxInterstitialAd? = null

    override fun requestAd() {
        val ad = MaxInterstitialAd(unit.unitId, unit.sdk, findActivity())
        ad.setListener(this)
        interstitialAd = ad
        ad.loadAd()
    }

    override fun isAdCached(): Boolean {
        // Both the base class check and MAX readiness must hold; before any request the instance
        // is null and this is false.
        return super.isAdCached() && interstitialAd?.isReady == true
    }

    override fun showAd() {
        // Throws if called before requestAd has created the instance.
        interstitialAd!!.showAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun onAdLoaded(ad: MaxAd?) {
        onAdLoaded()
        // The base class hears of the load before the unit's handleLoadedAd gets the MaxAd.
        unit.handleLoadedAd(this, ad)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        onAdFailedToLoad(error?.message)
        unit.handleLoadFailure(this, adUnitId, error)
    }

    override fun onAdDisplayed(ad: MaxAd?) {
        onAdShown()
    }

    override fun onAdHidden(ad: MaxAd?) {
        onAdClosed()
    }

    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        val code = error?.code
        val message = error?.message
        // Unlike the banner, a display failure here is a show failure, reported as code and
        // message joined by " : ".
        showFailed("$code : $message")
    }
}
