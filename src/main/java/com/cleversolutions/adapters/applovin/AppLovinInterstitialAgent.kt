/*
 * Loads and shows a MAX interstitial for an AppLovinBiddingUnit. Load outcomes go to the unit,
 * which prices the bid and ignores callbacks from outdated agents. Display callbacks become the
 * framework's shown, closed, clicked and show-failed events.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.cleversolutions.ads.mediation.MediationAgent

class AppLovinInterstitialAgent(private val unit: AppLovinBiddingUnit) :
    MediationAgent(), MaxAdListener {

    private var interstitialAd: MaxInterstitialAd? = null

    override fun requestAd() {
        // Every request builds a new MaxInterstitialAd tied to the current activity.
        val ad = MaxInterstitialAd(unit.getUnitId(), unit.getSdk(), findActivity())
        ad.setListener(this)
        this.interstitialAd = ad
        ad.loadAd()
    }

    override fun isAdReady(): Boolean {
        // Readiness needs both the framework state and MAX's own ready flag; a null ad counts as
        // not ready.
        return super.isAdReady() && interstitialAd?.isReady == true
    }

    override fun showAd() {
        // Throws when called before requestAd or after disposeAd, because the ad is then null.
        interstitialAd!!.showAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitialAd?.destroy()
        interstitialAd = null
    }

    override fun onAdLoaded(ad: MaxAd?) {
        unit.handleLoadedAd(this, ad)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        unit.handleLoadFailed(this, adUnitId, error)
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
        showFailed("${error?.code} : ${error?.message}")
    }
}
