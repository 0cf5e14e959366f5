/*
 * Loads InMobi banners for the mediation framework, either directly or through InMobi's preload
 * manager when a bidding unit is attached. The InMobiBanner is created lazily, on the first
 * request or preload, and wrapped in a FrameLayout that becomes the agent's view. Both are reused
 * until disposeAd clears them. BannerListener forwards InMobi callbacks: load results go to the
 * agent or to InMobiErrorHandler, and fetch results go to the bidding unit.
 */
package com.cleversolutions.adapters.inmobi

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.sdk.InMobiSdk

internal class InMobiBannerAgent(private val placementId: Long, bidding: InMobiBiddingUnit?)
    : MediationBannerAgent(), InMobiBiddingUnit.BiddingListener {

    private val listener: BannerListener = BannerListener(this, bidding)
    private var banner: InMobiBanner? = null
    override var view: FrameLayout? = null

    override val versionInfo: String
        get() = InMobiSdk.getVersion()

    override fun requestAd() {
        super.requestAd()
        // The actual load is done later in onRequestMainThread.
        requestMainThread()
    }

    override fun preload(context: Context, bidding: InMobiBiddingUnit) {
        // An existing banner is reused, and the fetch result arrives through onAdFetchSuccessful
        // or onAdFetchFailed.
        val banner: InMobiBanner = this.banner ?: createBanner(findActivity())
        banner.preloadManager.preload()
    }

    @MainThread
    fun createBanner(activity: Activity): InMobiBanner {
        try {
            // Any previous banner is destroyed before it is replaced, and a failure here is only
            // logged so that a new banner is still built.
            banner?.destroy()
        } catch (e: Throwable) {
            warning("Destroy error: $e")
        }
        // Size index: 1 - leaderboard, 2 - medium rectangle, otherwise standard banner
        val size = when (loadedSizeIndex) {
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.MEDIUM_RECTANGLE
            else -> AdSize.BANNER
        }
        val banner = InMobiBanner(activity, placementId).apply {
            // With auto refresh and animation turned off, a new ad appears only through an
            // explicit load call.
            setEnableAutoRefresh(false)
            setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            setListener(listener)
        }
        this.banner = banner
        // The banner is sized in pixels from the chosen AdSize, and the container is given the
        // same size.
        val bannerLayoutParams = FrameLayout.LayoutParams(size.widthPixels(activity),
            size.heightPixels(activity))
        banner.layoutParams = bannerLayoutParams
        // The container is built on the application context and not on the activity.
        view = FrameLayout(activity.applicationContext).apply {
            layoutParams = RelativeLayout.LayoutParams(bannerLayoutParams)
            addView(banner)
        }
        val taggedAgeUnder = adSettings.taggedAudience
        // Tagged audience: 0 - not set, 1 - child directed
        if (taggedAgeUnder != Audience.UNDEFINED) {
            val map: MutableMap<String, String> = HashMap()
            // CHILDREN sends coppa "1" and any other defined audience sends "0", while an
            // UNDEFINED audience sends no extras at all.
            val value = if (taggedAgeUnder == Audience.CHILDREN) "1"
            else "0"
            map.put("coppa", value)
            banner.setExtras(map)
        }
        return banner
    }

    override fun onRequestMainThread() {
        val banner: InMobiBanner = this.banner ?: createBanner(findActivity())
        // When a bidding unit is attached, the fetched bid is loaded through the preload manager.
        // Otherwise a plain load runs against the current activity.
        if (listener.bidding != null) banner.preloadManager.load()
        else banner.load(findActivity())
    }

    override fun disposeAd() {
        super.disposeAd()
        view = null
        // With the references cleared, the next request or preload builds a new banner through
        // createBanner.
        banner = null
    }

    private class BannerListener(private val outer: InMobiBannerAgent,
                                 val bidding: InMobiBiddingUnit?) : BannerAdEventListener() {

        override fun onAdClicked(banner: InMobiBanner, params: MutableMap<Any, Any>) {
            outer.onAdClicked()
        }

        override fun onAdLoadSucceeded(banner: InMobiBanner, info: AdMetaInfo) {
            outer.onAdLoaded()
        }

        override fun onAdLoadFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            // The status code decides whether the agent reports a failure or a load.
            InMobiErrorHandler.reportStatus(outer, status)
        }

        // Bidding Section
        override fun onAdFetchSuccessful(banner: InMobiBanner, info: AdMetaInfo) {
            // Without a bidding unit, fetch callbacks are ignored.
            bidding?.onFetchSucceeded(outer, info)
        }

        override fun onAdFetchFailed(banner: InMobiBanner, status: InMobiAdRequestStatus) {
            bidding?.onFetchFailed(outer, status)
        }

    }
}
