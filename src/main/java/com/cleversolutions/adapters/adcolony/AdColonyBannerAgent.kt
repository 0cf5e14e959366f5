/*
 * Loads and holds one AdColony banner view for a zone and forwards the SDK's view callbacks to the
 * mediation base class. requestAd picks a size from loadedSizeIndex and asks AdColony for a view,
 * and the inner listener accepts only results for this zone, stores the view and reports load,
 * show and click events. The stored view is shared between the listener and disposeAd, which
 * destroys it on the main thread, and a refresh disposes the old view first.
 */
package com.cleversolutions.adapters.adcolony

import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.MediationBannerAgent

/**
 * Create Request Agent to manage your Ad Banner
 * @param zoneId specify the Zone ID
 * @param adMarkup optional ad markup passed to the request
 */
class AdColonyBannerAgent(
    val zoneId: String,
    private val adMarkup: String?
) : MediationBannerAgent() {

    override var view: AdColonyAdView? = null
    private val listener = BannerListener()

    override val versionInfo: String
        get() = "4.6.2"

    override fun requestAd() {
        val options = AdColonyAdOptions()
        // An empty markup is still passed as the adm option; only the log line is skipped.
        adMarkup?.let {
            if (it.isNotEmpty()) {
                log("Load ad with adm : $adMarkup")
            }
            options.setOption("adm", it)
        }
        // Index 1 maps to LEADERBOARD, 2 to MEDIUM_RECTANGLE, and 0 or any other value to BANNER.
        val size = when (loadedSizeIndex) {
            1 -> AdColonyAdSize.LEADERBOARD
            2 -> AdColonyAdSize.MEDIUM_RECTANGLE
            0 -> AdColonyAdSize.BANNER
            else -> AdColonyAdSize.BANNER
        }
        AdColony.requestAdView(zoneId, listener, size, options)
        super.requestAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AdColonyAdView) {
            target.destroy()
        }
    }

    override fun onRefreshed(): Float {
        disposeAd()
        return super.onRefreshed()
    }

    private inner class BannerListener : AdColonyAdViewListener() {
        override fun onRequestFilled(nextAdView: AdColonyAdView?) {
            if (nextAdView == null) {
                onAdFailedToLoad("Loaded Null view")
            } else if (zoneId == nextAdView.zoneId) {
                nextAdView.setVisibility(View.VISIBLE)
                // If the view stays hidden after being made visible, it is destroyed instead of
                // kept and the load is reported as failed.
                if (nextAdView.getVisibility() != View.VISIBLE) {
                    destroyMainThread(nextAdView)
                    onAdFailedToLoad("Ad blocked by OS", 360f)
                } else {
                    // The previous view is detached before the new one replaces it.
                    detachView()
                    view = nextAdView
                    onAdLoaded()
                }
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (zoneId == zone?.zoneID) {
                // Zone type 1 is the banner format
                if (zone.zoneType != 1) {
                    onAdFailedToLoad("Ad Zone have not Banner format")
                } else if (zone.isValid) {
                    onAdFailedToLoad("No Fill")
                } else {
                    onAdFailedToLoad("Ad Zone invalid")
                }
            }
        }

        override fun onOpened(nextAdView: AdColonyAdView?) {
            if (zoneId == nextAdView?.zoneId) {
                onAdShown()
            }
        }

        override fun onClicked(nextAdView: AdColonyAdView?) {
        }

        /**
         * Clicks are reported from this callback rather than from onClicked, which does nothing.
         */
        override fun onLeftApplication(nextAdView: AdColonyAdView?) {
            if (zoneId == nextAdView?.zoneId) {
                onAdClicked()
            }
        }

        override fun onClosed(nextAdView: AdColonyAdView?) {
        }
    }
}
