/*
 * Wraps one Yandex interstitial ad in the mediation agent contract: requestAd leads to
 * onRequestMainThread, which builds a new InterstitialAd for the placement, makes this agent its
 * event listener and loads it with targeting read from CAS.targetingOptions. The SDK's callbacks
 * then come back as mediation events. The interstitialAd field is the only state the methods
 * share. Dispose, a failed load and dismissal all destroy it and clear the field, so isAdCached
 * stays false until the next request.
 */
package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.MobileAds
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

internal class YandexInterstitialAgent(private val placement: String) : MediationAgent(),
    InterstitialAdEventListener {

    override val versionInfo: String
        get() = MobileAds.getLibraryVersion()
    private var interstitialAd: InterstitialAd? = null

    override fun requestAd() = requestMainThread()

    override fun onRequestMainThread() {
        interstitialAd = InterstitialAd(contextService.context).apply {
            setBlockId(placement)
            setInterstitialAdEventListener(this@YandexInterstitialAgent)
            val request = AdRequest.Builder()
            val data = CAS.targetingOptions
            // Age is sent only when positive, as text, so 25 becomes "25".
            if (data.age > 0) request.setAge("${data.age}")
            // Only genders 1 and 2 map to SDK strings; any other value leaves gender unset.
            if (data.gender == 1) request.setGender("male")
            else if (data.gender == 2) request.setGender("female")
            data.location?.let { request.setLocation(it) }

            loadAd(request.build())
        }
    }

    override fun isAdReady() =
        super.isAdReady() && CASHandler.isNetworkConnected() && checkAdReadyMainThread()

    override fun isAdReadyMainThread() = interstitialAd?.isLoaded ?: false

    override val isAdCached: Boolean
        get() = super.isAdCached && interstitialAd != null

    override fun showAd() {
        // Throws if no ad is held, so callers check isAdCached or isAdReady first.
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

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        // Code 4 is reported as "No Fill"; any other code passes on the SDK's description.
        if (error.code == 4) onAdFailedToLoad("No Fill")
        else onAdFailedToLoad(error.description)
    }

    override fun onLeftApplication() {
        onAdClicked()
    }

    override fun onReturnedToApplication() {}

    override fun onAdDismissed() {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        onAdClosed()
    }

}
