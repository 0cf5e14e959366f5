/*
 * Handles interstitial and rewarded Vungle ads for one placement. Ads are loaded through the SDK,
 * and play callbacks for that placement are forwarded as shown, clicked, completed and closed
 * events.
 */
package com.cleversolutions.adapters.vungle

import com.cleversolutions.ads.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

internal class VungleFullscreenAgent(private val placement: String, private val adMarkup: String?)
    : MediationAgent(), LoadAdCallback, PlayAdCallback {

    override val versionInfo: String
        get() {
        return "6.10.1"
    }

    // region Loading ad callbacks

    override fun onAdLoad(id: String?) {
        if (id == placement) {
            onAdLoaded()
        }
    }

    override fun onAdClick(id: String?) {
        if (id == placement) {
            onAdClicked()
        }
    }

    override fun onAdRewarded(id: String?) {
        // A reward callback is reported as completion.
        if (id == placement) {
            onAdCompleted()
        }
    }

    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

    override fun onAdEnd(id: String?) {
        if (id == placement) {
            onAdClosed()
        }
    }

    override fun creativeId(id: String?) {}

    override fun onAdStart(id: String?) {
        if (id == placement) {
            onAdShown()
        }
    }

    override fun onError(id: String?, reason: VungleException?) {
        if (id == placement) {
            if (reason?.exceptionCode == VungleException.NO_SERVE)
                onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(reason?.localizedMessage ?: "Unknown error")
        }
    }

    override fun onAdViewed(id: String?) {}

    override fun onAdLeftApplication(id: String?) {}

    // endregion

    override fun requestAd() {
        // If the SDK already holds a playable ad for this placement, loaded is reported at once
        // and no new load starts.
        if (Vungle.canPlayAd(placement, adMarkup)) {
            onAdLoaded()
        } else {
            Vungle.loadAd(placement, adMarkup, AdConfig(), this)
        }
    }

    override fun isAdReady(): Boolean {
        // Both the framework's ready state and the SDK must agree, so an ad the SDK can no longer
        // play reads as not ready.
        return super.isAdReady() && Vungle.canPlayAd(placement, adMarkup)
    }

    override fun showAd() {
        val config = AdConfig()
        // Muting follows the framework's ad settings at show time, not at load time.
        config.setMuted(adSettings.mutedAdSounds)
        Vungle.playAd(placement, adMarkup, config, this)
    }
}
