package com.cleversolutions.ads.mediation

/**
 * Load, show and dispose calls for Interstitial and Rewarded ads; disposeAd must drop every
 * reference so activities are not kept alive.
 */
interface MediationBridge {

    /**
     * Method must load Interstitial or Rewarded Ad. Must be used for each new loading.
     * @param bid Unique ID required on program matched Ads.
     * If it's empty, then you need to use the usual loading.
     */
    fun requestAd(bid: String?)

    /**
     * Method must Show(open) to user for Interstitial or Rewarded Ad.
     */
    fun showAd()

    /**
     * Called by CAS SDK for remove references to Mediation SDK ads and Activities.
     * Implementation must nullable objects, Ads instances, listeners and remove references to activity.
     */
    fun disposeAd()
}
