package com.cleversolutions.ads

/**
 * Load result of a single ad: a banner view or an app-open ad.
 */
interface LoadAdCallback {
    fun onAdLoaded()

    /**
     * A failure carries an AdError with a code and a message, unlike the nullable string in
     * AdLoadCallback.
     */
    fun onAdFailedToLoad(error: AdError)
}
