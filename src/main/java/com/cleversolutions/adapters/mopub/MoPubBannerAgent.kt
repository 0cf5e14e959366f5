/*
 * Loads one MoPub banner view per request for the mediation framework. Each request destroys the
 * previous view, maps the requested height to a MoPub size class, sets keywords and loads. The
 * view is kept in bannerView so that failure handling and disposal can destroy it on the main
 * thread. Loaded creatives larger than the requested size are rejected.
 */
package com.cleversolutions.adapters.mopub

import android.view.View
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubView
import com.mopub.mobileads.MoPubView.BannerAdListener
import com.mopub.mobileads.MoPubView.MoPubAdSize

/**
 * MoPub library version 5.18.0
 */
internal class MoPubBannerAgent(private val adUnitId: String) : MediationBannerAgent(),
	BannerAdListener {

	var bannerView: MoPubView? = null

	override val view: View?
        get() {
		return bannerView
	}

	override val versionInfo: String
        get() = MoPubAdapter.ADAPTER_VERSION

	override fun requestAd() {
		super.requestAd()
		requestMainThread()
	}

	override fun onRequestMainThread() {
		try {
			bannerView?.destroy()
		} catch (t: Throwable) {
			warning("On destroy error: $t")
		}
		val sizeType: MoPubAdSize
		// Picks the largest class that fits: a height of 250 or more gives HEIGHT_250, 100 gives
		// HEIGHT_90 and 60 gives HEIGHT_50. A height under 50 reports a wrong size and creates no
		// view.
		sizeType = if (size.height > 249) MoPubAdSize.HEIGHT_250
		else if (size.height > 89) MoPubAdSize.HEIGHT_90
		else if (size.height > 49) MoPubAdSize.HEIGHT_50
		else return onAdWrongSize()

		val bannerView = MoPubView(contextService.context)
		bannerView.setBannerAdListener(this)
		bannerView.adUnitId = adUnitId
		// The view's own refresh is off; the expand and collapse callbacks below pause the
		// framework's refresh timer instead.
		bannerView.setAutorefreshEnabled(false)
		bannerView.layoutParams = createLayoutParams()
		if (isDemo) bannerView.setTesting(true)

		// The built string already begins with gmext, so either all of it goes into
		// userDataKeywords or gmext alone goes into keywords.
		val keywords = MoPubAdapter.buildKeywords()
		if (keywords.isEmpty()) {
			bannerView.keywords = "gmext"
			bannerView.userDataKeywords = ""
		} else {
			bannerView.keywords = ""
			bannerView.userDataKeywords = keywords
		}

		this.bannerView = bannerView
		bannerView.loadAd(sizeType)
	}

	override fun disposeAd() {
		super.disposeAd()
		destroyMainThread(bannerView)
		bannerView = null
	}

	override fun onDestroyMainThread(target: Any) {
		super.onDestroyMainThread(target)
		(target as? MoPubView)?.destroy()
	}

	/**
	 * The view is destroyed and cleared before the superclass records the failure, so a failed
	 * view is never reused.
	 */
	override fun onAdFailedToLoad(error: String?, retryInSec: Float) {
		destroyMainThread(bannerView)
		bannerView = null
		super.onAdFailedToLoad(error, retryInSec)
	}

	override fun onBannerLoaded(banner: MoPubView) {
		val h = banner.adHeight
		val w = banner.adWidth
		// For a 320x50 request, a 728x90 result fails with "Loaded invalid size (728:90)" and a
		// retry delay of 360.
		if (size.height >= h && size.width >= w) {
			onAdLoaded()
		} else {
			onAdFailedToLoad("Loaded invalid size (${w}:${h})", 360f)
		}
	}

	override fun onBannerFailed(banner: MoPubView?, errorCode: MoPubErrorCode?) {
		onAdFailedToLoad(errorCode?.name)
	}

	override fun onBannerClicked(banner: MoPubView?) {
		onAdClicked()
	}

	override fun onBannerExpanded(banner: MoPubView?) {
		setRefreshTimerPause(true)
	}

	override fun onBannerCollapsed(banner: MoPubView?) {
		setRefreshTimerPause(false)
	}
}
