/*
 * Implements MediationManager as a no-op, and is returned by the builder for processes other than
 * the main one. Every load, show, enable and lifecycle method has an empty body. The queries
 * report nothing ready or enabled, no active mediation and empty status and order lists, while the
 * manager always claims demo mode and the ID "Invalid". Settings come from the shared
 * CAS.settings. The event objects and the banner properties can be subscribed to or assigned, but
 * nothing in this class ever fires or reads them.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent

class EmptyMediationManager : MediationManager {
    override val isFullscreenAdVisible = false
    override val isDemoAdMode = true
    override val managerID: String
        get() = "Invalid"
    override val settings: AdsSettings
        get() = CAS.settings

    /**
     * Each instance owns its own events so that callers can subscribe without failing; nothing
     * here invokes them.
     */
    private val adLoadEvent = CASEvent<AdLoadCallback>()
    override val onAdLoadEvent: CASEvent<AdLoadCallback>
        get() = adLoadEvent

    private val statusEvent = CASEvent<AdStatusListener>()
    override val onStatusChanged: CASEvent<AdStatusListener>
        get() = statusEvent

    /**
     * Assignments are stored but never used by this manager.
     */
    override var bannerSize: AdSize = AdSize.BANNER

    override var lastPageAdContent: LastPageAdContent? = null

    override fun loadInterstitial() {
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
    }

    override fun loadRewardedVideo() {
    }

    override fun loadRewardedAd() {
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
    }

    override fun show(type: AdType, callback: AdCallback?) {
    }

    override fun show(type: AdType) {
    }

    override fun isValidCallback(type: AdType, callback: AdCallback) = false

    override fun isAdReady(type: AdType) = false

    /**
     * An empty string stands for no mediation having been active.
     */
    override fun getLastActiveMediation(type: AdType) = ""

    override fun setEnabled(type: AdType, enabled: Boolean) {
    }

    override fun isEnabled(type: AdType) = false

    override fun hideBanner() {
    }

    /**
     * No internal ad object exists, so every request returns null whatever the size or load flag.
     */
    override fun getInternalRef(type: AdType, forceLoad: Boolean, size: AdSize?) = null

    override fun setManualPauseControl(manual: Boolean) {
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun getMediationStatus(type: AdType) = emptyList<AdStatusHandler>()

    override fun getMediationOrder(type: AdType) = emptyList<MediationInfo>()

    override fun enableAppReturnAds(callback: AdCallback) {
    }

    override fun disableAppReturnAds() {
    }

    override fun skipNextAppReturnAds() {
    }

}
