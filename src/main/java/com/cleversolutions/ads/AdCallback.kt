package com.cleversolutions.ads

/**
 * Callbacks of a shown ad.
 */
interface AdCallback {
    /** The ad is shown; [ad] tells which network showed it. */
    fun onShown(ad: AdStatusHandler) {}

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    fun onShowFailed(message: String) {}

    fun onClicked() {}

    /** The user earned the reward of a rewarded ad. */
    fun onComplete() {}

    fun onClosed() {}
}
