package com.cleversolutions.ads

import com.cleversolutions.ads.android.CASBannerView

/**
 * The base protocol for handling [CASBannerView] activity messages.
 */
interface AdViewListener {

    /**
     * Sent when [CASBannerView] has loaded an ad and is about to appear on the screen.
     */
    fun onAdViewLoaded(view: CASBannerView) {
    }

    /**
     * Sent when an ad request loading fails.
     */
    fun onAdViewFailed(view: CASBannerView, error: AdError) {
    }

    /**
     * Sent when [CASBannerView] was shown success on the screen.
     */
    fun onAdViewPresented(view: CASBannerView, info: AdStatusHandler) {
    }

    /**
     * Sent just after CASBannerView was clicked.
     */
    fun onAdViewClicked(view: CASBannerView) {
    }

}
