package com.cleversolutions.ads

/**
 * Load results of a manager, per ad type.
 */
interface AdLoadCallback {
    fun onAdLoaded(type: AdType)

    /**
     * The error may be null, so a handler must accept a failure that has no message.
     */
    fun onAdFailedToLoad(type: AdType, error: String?)
}
