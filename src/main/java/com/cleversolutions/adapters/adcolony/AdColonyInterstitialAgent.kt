/*
 * Loads and shows one AdColony full-screen ad for a zone, either interstitial or rewarded, by
 * delegating every call to an inner bridge object. The bridge is the SDK's interstitial listener
 * and reward listener at once, so AdColony callbacks land there and are turned into the base
 * class's load, show, click, close and completion events. The loaded ad lives in the bridge's
 * interstitial field, which showAd needs to be set and disposeAd clears, and callbacks for other
 * ads or zones are ignored.
 */
package com.cleversolutions.adapters.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBridge
import com.cleversolutions.basement.CASHandler

/**
 * Create Request Agent to manage your Ad Interstitial
 * @param zoneId specify the Zone ID
 * @param rewarded whether the zone is used for rewarded video
 * @param adMarkup optional ad markup passed to the request
 */
class AdColonyInterstitialAgent(
    zoneId: String,
    rewarded: Boolean,
    private val adMarkup: String?
) : MediationAgent() {

    override val versionInfo: String
        get() = "4.6.2"

    private val bridge = InterstitialBridge(zoneId, rewarded)

    override fun requestAd() {
        bridge.requestAd(adMarkup)
    }

    /**
     * Besides the base readiness, the device must report a network connection through CASHandler.
     */
    override fun isAdReady(): Boolean = super.isAdReady() && CASHandler.isNetworkConnected()

    /**
     * Cached only while the bridge still holds a loaded ad, so disposeAd makes this false.
     */
    override val isAdCached: Boolean
        get() = super.isAdCached && bridge.interstitial != null

    override fun showAd() {
        bridge.showAd()
    }

    override fun disposeAd() {
        super.disposeAd()
        bridge.disposeAd()
    }

    private inner class InterstitialBridge(
        private val zoneId: String,
        private val rewarded: Boolean
    ) : AdColonyInterstitialListener(), MediationBridge, AdColonyRewardListener {

        var interstitial: AdColonyInterstitial? = null
            private set

        override fun requestAd(adMarkup: String?) {
            val options = AdColonyAdOptions()
            adMarkup?.let {
                if (it.isNotEmpty()) {
                    log("Load ad with adm : $adMarkup")
                }
                options.setOption("adm", it)
            }
            AdColony.requestInterstitial(zoneId, this, options)
        }

        override fun showAd() {
            if (rewarded) {
                // The reward listener is registered just before showing, so reward callbacks for
                // this show reach the bridge.
                AdColony.setRewardListener(this)
            }
            // Showing requires a loaded ad: with interstitial null the !! throws, and a false from
            // show becomes an exception for the caller.
            if (!interstitial!!.show()) {
                throw Exception("Show failed. Look at AdColony console for details.")
            }
        }

        override fun disposeAd() {
            interstitial?.destroy()
            interstitial = null
        }

        override fun onOpened(nextAd: AdColonyInterstitial?) {
            if (interstitial == nextAd) {
                onAdShown()
            }
        }

        override fun onClosed(nextAd: AdColonyInterstitial?) {
            if (interstitial == nextAd) {
                onAdClosed()
            }
        }

        override fun onRequestFilled(nextAd: AdColonyInterstitial?) {
            if (zoneId == nextAd?.zoneID) {
                // A rewarded request fails when the zone is known but lacks the reward option; if
                // getZone returns null the ad is accepted.
                if (rewarded) {
                    val zone = AdColony.getZone(zoneId)
                    if (zone != null && !zone.isRewarded) {
                        onAdFailedToLoad("Zone used for rewarded video have no reward option", 600f)
                        return
                    }
                }
                interstitial = nextAd
                onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (zoneId == zone?.zoneID) {
                // Zone type 0 is the interstitial format
                if (zone.zoneType != 0) {
                    onAdFailedToLoad("Ad Zone have invalid format")
                } else if (zone.isValid) {
                    onAdFailedToLoad("No Fill")
                } else {
                    onAdFailedToLoad("Ad Zone invalid")
                }
            }
        }

        override fun onExpiring(nextAd: AdColonyInterstitial?) {
            if (interstitial == nextAd) {
                // An ad that expires before being shown is reported as a load failure.
                onAdFailedToLoad("Content expiring", 1f)
            }
        }

        override fun onClicked(nextAd: AdColonyInterstitial?) {
        }

        override fun onLeftApplication(nextAd: AdColonyInterstitial?) {
            if (interstitial == nextAd) {
                onAdClicked()
            }
        }

        /**
         * Any reward callback counts as completion; the reward's contents are not checked.
         */
        override fun onReward(reward: AdColonyReward) {
            onAdCompleted()
        }
    }
}
