/*
 * Shows a Vungle native ad as an MREC banner. requestAd refuses other sizes and loads the
 * placement muted at VUNGLE_MREC size. onAdLoad gets the native ad and creates an empty wrapper
 * layout. resume attaches the rendered view to that wrapper and pause detaches it. view returns
 * the wrapper, and failures and disposal finish the native ad through onDestroyMainThread.
 */
package com.cleversolutions.adapters.vungle

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleNativeAd
import com.vungle.warren.error.VungleException

internal class VungleNativeBannerAgent(
        private val placement: String, private val adMarkup: String?)
    : MediationBannerAgent(), LoadAdCallback, PlayAdCallback {

    var layout: RelativeLayout? = null
    private var nativeAd: VungleNativeAd? = null

    private fun displayNativeAd(loadedPlacement: String?) {
        // A load for another placement logs a warning and is otherwise ignored.
        if (loadedPlacement != placement) {
            warning("Loaded wrong Ad format placement: $loadedPlacement")
            return
        }

        val config = AdConfig()
        config.setMuted(true)
        config.setAdSize(AdConfig.AdSize.VUNGLE_MREC)
        val newAd = Vungle.getNativeAd(placement, adMarkup, config, this)

        val view = newAd?.renderNativeView()
        // A null ad or a null rendered view both end as "Missing resources".
        if (newAd == null || view == null) {
            onAdFailedToLoad("Missing resources")
            return
        }
        nativeAd = newAd

        // Adjust banner according to your needs
        newAd.setAdVisibility(true)

        val bannerLayoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        with(bannerLayoutParams) {
            addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
            addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        }
        view.layoutParams = bannerLayoutParams

        // The wrapper starts empty; the ad view is added only in resume.
        val wrapper = RelativeLayout(context)
        wrapper.layoutParams = createLayoutParams()
        this.layout = wrapper
        onAdLoaded()
    }

    override val view: View?
        get() = layout

    override val versionInfo: String
        get() {
        return "6.10.1"
    }

    override fun requestAd() {
        // Any size other than MEDIUM_RECTANGLE is refused before anything loads.
        if (size != AdSize.MEDIUM_RECTANGLE) {
            onAdWrongSize()
            return
        }
        super.requestAd()
        // Load Ad to Cache
        val config = AdConfig()
        config.setAdSize(AdConfig.AdSize.VUNGLE_MREC)
        config.setMuted(true)
        Vungle.loadAd(placement, adMarkup, config, this)
    }

    override fun resume() {
        super.resume()
        // Needs layout and nativeAd to have been set by displayNativeAd; before a successful load
        // both are null and the !! assertions throw.
        layout!!.addView(nativeAd!!.renderNativeView())
    }

    override fun pause() {
        super.pause()
        // Clearing the wrapper here means a resume after pause adds the ad view into an empty
        // layout.
        layout?.removeAllViews()
    }

    // region Possible initialization errors

    override fun onAdFailedToLoad(message: String?, delaySecond: Float) {
        // Finishes and drops the native ad; layout is left as it is.
        destroyMainThread(nativeAd)
        nativeAd = null
        super.onAdFailedToLoad(message, delaySecond)
    }

    // endregion

    // region Loading ad callbacks

    override fun onAdLoad(id: String?) {
        try {
            displayNativeAd(id)
        } catch (e: Throwable) {
            // Errors while building the ad are reported as a load failure.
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
            if (reason?.exceptionCode == VungleException.NO_SERVE)
                // NO_SERVE becomes "No Fill"; other reasons keep their message.
                onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(reason?.localizedMessage ?: "Unknown error")
        }
    }

    override fun onAdViewed(id: String?) {}

    // endregion

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(nativeAd)
        nativeAd = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only VungleNativeAd targets are finished here.
        if (target is VungleNativeAd) {
            // Clean the resources
            target.finishDisplayingAd()
        }
    }
}
