package com.velvovik.sdk.nativead

import androidx.annotation.MainThread

import com.velvovik.sdk.content.ContentAd
import com.cleversolutions.ads.AdError

/**
 * Base class for event delegates.
 */
abstract class NativeContentCallback {

    /**
     * Called when the native ad was loaded successfully.
     */
    @MainThread
    open fun onAdLoaded(nativeAd: NativeAdContent, ad: ContentAd) {
    }

    /**
     * Called when the ad failed to load.
     */
    @MainThread
    open fun onAdFailedToLoad(error: AdError) {
    }

    /**
     * Called when ad was clicked.
     */
    @MainThread
    open fun onAdClicked(ad: ContentAd) {
    }

}
