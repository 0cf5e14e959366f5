/*
 * Wraps a direct AppLovin SDK interstitial. requestAd asks the ad service for the next
 * interstitial-size ad, or the zone's ad when a zone is set, and adReceived keeps it and reports
 * the load. isAdCached also requires that a kept ad exists. showAd creates a new interstitial
 * dialog for each show, registers this agent for click and display events and renders the kept ad.
 * Display, click and hide callbacks are forwarded as the base class's shown, clicked and closed
 * events, and disposeAd forgets the ad.
 */
package com.cleversolutions.adapters.applovin

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.cleversolutions.ads.mediation.MediationAgent

internal class ApplovinInterstitialAgent(private val zone: String, private val sdk: AppLovinSdk)
    : MediationAgent(), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {

    override val versionInfo: String
        get() = AppLovinSdk.VERSION

    /**
     * Last received ad, set only by adReceived and cleared by disposeAd; showAd renders it.
     */
    private var ad: AppLovinAd? = null

    override fun requestAd() {
        if (zone.isEmpty()) {
            sdk.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
        } else {
            sdk.adService.loadNextAdForZoneId(zone, this)
        }
    }

    override val isAdCached: Boolean
        get() {
        // Both must hold: the base class's own check and a received ad.
        return super.isAdCached && ad != null
    }

    override fun showAd() {
        // A new dialog is created on every show, so listeners are registered again each time.
        val dialog = AppLovinInterstitialAd.create(sdk, context)
        dialog.setAdClickListener(this)
        dialog.setAdDisplayListener(this)
        dialog.showAndRender(ad)
    }

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }

    override fun adReceived(ad: AppLovinAd?) {
        this.ad = ad
        onAdLoaded()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        // Translating the SDK error code is left to AppLovinErrorMapper.
        AppLovinErrorMapper.reportLoadError(this, errorCode)
    }

    override fun adDisplayed(ad: AppLovinAd?) {
        onAdShown()
    }

    override fun adClicked(ad: AppLovinAd?) {
        onAdClicked()
    }

    override fun adHidden(ad: AppLovinAd?) {
        onAdClosed()
    }
}
