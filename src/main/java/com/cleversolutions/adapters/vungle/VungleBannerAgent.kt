/*
 * Shows a Vungle banner. requestAd asks the SDK to load the placement, onAdLoad builds the
 * VungleBanner view, and the next resume renders it. The SDK size comes from loadedSizeIndex, and
 * each failure path destroys the current banner before reporting. Callbacks for other placements
 * are ignored.
 */
package com.cleversolutions.adapters.vungle

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

internal class VungleBannerAgent(private val placement: String, private val adMarkup: String?)
    : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

    var banner: VungleBanner? = null
    /**
     * True from a successful displayBanner until the next resume, which calls renderAd once and
     * clears it.
     */
    private var pendingRender = false

    private fun displayBanner(loadedPlacement: String?) {
        // A load for another placement only logs a warning; no loaded or failed event is reported
        // for it.
        if (loadedPlacement != placement) {
            warning("Loaded wrong Ad format placement: $loadedPlacement")
            return
        }

        // Create Banner
        val config = BannerAdConfig(getAdSize())

        val newBanner: VungleBanner? = Banners.getBanner(placement, adMarkup, config, this)

        if (newBanner == null) {
            onAdFailedToLoad("Missing resources")
            return
        }
        banner = newBanner

        // Adjust banner according to your needs
        newBanner.setAdVisibility(true)
        // The SDK's own lifecycle handling is turned off, leaving rendering to resume and cleanup
        // to onDestroyMainThread.
        newBanner.disableLifeCycleManagement(true)

        val bannerLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        with(bannerLayoutParams) {
            addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
            addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        }
        newBanner.layoutParams = bannerLayoutParams

        // Rendering is deferred until the next resume
        pendingRender = true
        onAdLoaded()
    }

    override val view: View?
        get() = banner

    private fun getAdSize(): AdConfig.AdSize {
        // Index 0 gives BANNER, 1 gives BANNER_LEADERBOARD, and any other index, such as 2, falls
        // back to BANNER_SHORT.
        return when (loadedSizeIndex) {
            0 -> AdConfig.AdSize.BANNER
            1 -> AdConfig.AdSize.BANNER_LEADERBOARD
            else -> AdConfig.AdSize.BANNER_SHORT
        }
    }

    override val versionInfo: String
        get() {
        return "6.10.1"
    }

    override fun requestAd() {
        // Create Banner
        val config = BannerAdConfig(getAdSize())
        // The result arrives later through onAdLoad or onError on this object.
        Banners.loadBanner(placement, adMarkup, config, this)
        super.requestAd()
    }

    override fun resume() {
        super.resume()
        if (pendingRender) {
            banner?.renderAd()
            pendingRender = false
        }
    }

    // region Possible initialization errors

    override fun onAdFailedToLoad(message: String?, delaySecond: Float) {
        // Drops any banner built so far, so view never returns a banner from a failed load.
        destroyMainThread(banner)
        banner = null
        super.onAdFailedToLoad(message, delaySecond)
    }

    // endregion

    // region Loading ad callbacks

    override fun onAdLoad(id: String?) {
        // Exceptions while building the banner become a load failure instead of escaping into the
        // SDK callback.
        try {
            displayBanner(id)
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString())
        }
    }

    override fun onAdLeftApplication(id: String?) {}

    override fun onAdClick(id: String?) {
        if (id == placement) {
            onAdClicked()
        }
    }

    override fun onAdRewarded(id: String?) {}

    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

    override fun onAdEnd(id: String?) {}

    override fun creativeId(id: String?) {}

    override fun onAdStart(id: String?) {}

    override fun onError(id: String?, reason: VungleException?) {
        if (id == placement) {
            // NO_SERVE maps to "No Fill"; other reasons pass the exception message through.
            if (reason?.exceptionCode == VungleException.NO_SERVE)
                onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(reason?.localizedMessage ?: "Unknown error")
        }
    }

    override fun onAdViewed(id: String?) {}

    // endregion

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        banner = null
    }

    /**
     * Only VungleBanner targets get destroyAd; other targets are left to the base class.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is VungleBanner) {
            target.destroyAd()
        }
    }
}
