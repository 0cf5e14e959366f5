package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent

/**
 * A manager of ads for one manager ID: loads, shows and reports the state of each ad type.
 */
interface MediationManager {
    val managerID: String
    val settings: AdsSettings
    val onAdLoadEvent: CASEvent<AdLoadCallback>
    val onStatusChanged: CASEvent<AdStatusListener>
    val isDemoAdMode: Boolean
    val isFullscreenAdVisible: Boolean

    /** House ad shown when no network has an ad. */
    var lastPageAdContent: LastPageAdContent?

    /** Size of the banners that follow the manager's size. */
    var bannerSize: AdSize

    fun isAdReady(type: AdType): Boolean
    fun loadInterstitial()
    fun showInterstitial(activity: Activity, callback: AdCallback?)
    fun loadRewardedAd()

    @Deprecated("Use loadRewardedAd", ReplaceWith("loadRewardedAd()"))
    fun loadRewardedVideo()
    fun showRewardedAd(activity: Activity, callback: AdCallback?)

    /**
     * Both show overloads are superseded by per-type methods that also take an Activity.
     */
    @Deprecated("Use showInterstitial or showRewardedAd")
    fun show(type: AdType)

    @Deprecated("Use showInterstitial or showRewardedAd")
    fun show(type: AdType, callback: AdCallback?)
    fun isValidCallback(type: AdType, callback: AdCallback): Boolean
    fun getLastActiveMediation(type: AdType): String
    fun setEnabled(type: AdType, enabled: Boolean)
    fun isEnabled(type: AdType): Boolean
    fun setManualPauseControl(manual: Boolean)
    fun onPause()
    fun onResume()

    @Deprecated("Use CASBannerView.visibility")
    fun hideBanner()

    /** Shows an interstitial with [callback] each time the user returns to the app. */
    fun enableAppReturnAds(callback: AdCallback)
    fun skipNextAppReturnAds()
    fun disableAppReturnAds()
    fun getMediationStatus(type: AdType): List<AdStatusHandler>
    fun getMediationOrder(type: AdType): List<MediationInfo>
    /**
     * The result may be null. Otherwise, first holds the MediationInfo entries and second holds
     * the AdStatusHandler entries for the type.
     */
    fun getInternalRef(
        type: AdType, forBidding: Boolean, bannerSize: AdSize?
    ): Pair<List<MediationInfo>, List<AdStatusHandler>>?
}
