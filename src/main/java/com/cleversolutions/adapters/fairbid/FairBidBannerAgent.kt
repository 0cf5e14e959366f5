/*
 * Shows a FairBid banner for one bidding unit inside a FrameLayout, which is handed to mediation
 * as the view. Each main-thread request destroys the previous BannerAdView and builds a new hidden
 * one in the reused container. It then starts a banner request with refresh interval 0. The agent
 * registers as the global Banner listener: load only toggles visibility, while impressions and
 * errors go back to the unit. showAd and hideAd change the inner view's visibility, not the
 * container's.
 */
package com.cleversolutions.adapters.fairbid

import android.view.View
import android.widget.FrameLayout
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.fyber.fairbid.ads.Banner
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerAdView
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest

class FairBidBannerAgent(private val unit: FairBidBiddingUnit) : MediationBannerAgent(), BannerListener {

    private var request: MediationRequest? = null
    private var adView: BannerAdView? = null
    /**
     * Reused across requests, so the returned view stays the same object and only its child
     * changes.
     */
    private var layout: FrameLayout? = null

    override val versionInfo: String
        get() = "3.18.0"

    override fun requestAd() {
        findActivity()
        super.requestAd()
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val activity = findActivity()
        val context = contextService.context

        val container = this.layout ?: FrameLayout(context).also {
            this.layout = it
        }
        // Removes the previous banner from the reused container before a new one is built.
        container.removeAllViews()

        try {
            // The old view's listener is detached and the view destroyed. Any throw is only
            // logged, and the reference is dropped either way.
            adView?.setBannerListener(null)
            adView?.destroy()
        } catch (e: Throwable) {
            warning("On destroy last $e")
        }
        adView = null

        val adView = BannerAdView(activity, unit.placement)
        // If the view does not accept VISIBLE, the request throws before anything is added.
        // Otherwise the view stays hidden until showAd.
        adView.visibility = View.VISIBLE
        if (adView.visibility != View.VISIBLE) {
            throw Error("Ad blocked by OS")
        }

        adView.visibility = View.GONE

        adView.setInternalBannerOptions(
            BannerOptions().placeInContainer(container).internalOptions
        )

        // Container and banner get the same size from createLayoutParams, copied into FrameLayout
        // params for the child.
        val layoutParams = createLayoutParams()
        container.layoutParams = layoutParams
        adView.layoutParams = FrameLayout.LayoutParams(layoutParams)
        container.addView(adView)

        val mediationRequest = MediationRequest(Constants.AdType.BANNER, unit.placement)
        mediationRequest.setBannerRefreshInterval(0)
        // The listener is set on the static Banner, and the placement strings passed to the
        // callbacks are never checked.
        Banner.setBannerListener(this)
        adView.a(unit.placement, true, mediationRequest)
        mediationRequest.setBannerRefreshInterval(0)
        this.adView = adView
        this.request = mediationRequest
    }

    override val view: View?
        get() = layout

    override fun showAd() {
        super.showAd()
        adView?.visibility = View.VISIBLE
    }

    override fun hideAd() {
        adView?.visibility = View.GONE
        super.hideAd()
    }

    override val isAdCached: Boolean
        get() {
        // Counts as cached only while a banner view exists; errors and dispose clear it.
        return super.isAdCached && adView != null
    }

    override fun disposeAd() {
        super.disposeAd()
        request = null
        destroyMainThread(adView)
        adView = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is BannerAdView) target.destroy()
    }

    // ---------------------------------------------------------------------------------
    // --- Banner Listener ---------------------------------------------------
    // ---------------------------------------------------------------------------------

    override fun onRequestStart(placement: String) {
        // not used
    }

    /**
     * An UNKNOWN failure is only logged and keeps the current view.
     */
    override fun onError(placement: String, error: BannerError) {
        if (error.failure == RequestFailure.UNKNOWN) {
            // Unknown failure is only logged
            return warning(error.errorMessage)
        }
        // Any other failure drops the view and passes the message to the unit together with this
        // agent.
        destroyMainThread(adView)
        adView = null
        unit.handleError(this, error.errorMessage)
    }

    override fun onLoad(placement: String) {
        log("On Ad loaded. Wait of On Show callback")
        // After load the view is briefly made visible and hidden again, so it stays hidden until
        // showAd.
        adView?.visibility = View.VISIBLE
        adView?.visibility = View.GONE
    }

    override fun onShow(placement: String, info: ImpressionData) {
        // Impression data goes to the unit together with this agent.
        unit.handleImpression(this, info)
    }

    override fun onClick(placement: String) {
        onAdClicked()
    }
}
