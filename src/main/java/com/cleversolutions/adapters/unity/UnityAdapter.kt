/*
 * Bridges the Unity Ads SDK into the mediation layer. initMain rejects an empty game id, an
 * unsupported device or an already initialized SDK, then hands this Runnable to CASHandler.main.
 * There, run registers mediation metadata, starts UnityAds.initialize with this adapter as
 * listener, and writes GDPR and CCPA metadata. The result arrives through onInitializationComplete
 * or onInitializationFailed. Banners use a private agent that owns a BannerView built through
 * requestMainThread. Interstitial and rewarded ads share one fullscreen agent that loads and shows
 * by placement id.
 */
package com.cleversolutions.adapters.unity

import android.app.Application
import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.ClientProperties
import com.unity3d.services.core.properties.SdkProperties

class UnityAdapter : MediationAdapter("Unity"), IUnityAdsInitializationListener, Runnable {

    override val versionAndVerify: String get() = SdkProperties.getVersionName()
    override val requiredVersion: String get() = "3.7.5"

    /**
     * An appID that is already set is kept, and only an empty one is looked up from the info.
     */
    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) {
            appID = info.getString("GameID", "UNITY_GAME_ID", "")
        }
    }

    override fun initMain() {
        if (appID.isEmpty()) {
            onInitialized(false, "App Id is empty")
            return
        }
        if (!UnityAds.isSupported()) {
            onInitialized(false, "Not supported for API")
            return
        }
        // An SDK initialized earlier is reported ready at once, and run is not scheduled.
        if (UnityAds.isInitialized()) {
            onInitialized(true, "")
            return
        }
        onDebugModeChanged(settings.debugMode)
        CASHandler.main(this)
    }

    override fun onDebugModeChanged(debugMode: Boolean) {
        UnityAds.setDebugMode(debugMode)
    }

    /**
     * Each step has its own try, so a failure is reported through onInitialized instead of
     * escaping the Runnable. Metadata failures only produce a warning, and initialization is
     * reported as failed only if warning itself throws.
     */
    override fun run() {
        val application: Application
        try {
            application = contextService.application
        } catch (t: Throwable) {
            onInitialized(false, t.toString())
            return
        }

        try {
            MediationMetaData(application).apply {
                setName("CAS")
                setVersion(CAS.getSDKVersion())
                commit()
            }
        } catch (t: Throwable) {
            try {
                warning(t.toString())
            } catch (t: Throwable) {
                onInitialized(false, t.toString())
                return
            }
        }

        try {
            // This adapter is passed as the listener, so success or failure is reported later
            // through the callbacks below rather than here.
            UnityAds.initialize(application, appID, isDemoAdMode, true, this)
        } catch (t: Throwable) {
            onInitialized(false, t.toString())
            return
        }

        // Privacy metadata is written after initialize has started. Failures here only warn, and
        // this block never reports success.
        try {
            val metaData = MetaData(application)
            val gdprStr = getMetaData("U_gdpr")
            if (gdprStr != null) {
                // "1" in U_gdpr grants consent and any other string denies it. Without that key,
                // userConsent 1 grants, other non-zero values deny, and 0 writes nothing.
                metaData["gdpr.consent"] = gdprStr == "1"
            } else settings.userConsent.let {
                if (it != 0) metaData["gdpr.consent"] = (it == 1)
            }

            val ccpaStr = getMetaData("U_ccpa")
            if (ccpaStr != null) {
                // Consent is true unless the string is "0". From settings, status 2 gives false, 0
                // writes nothing and other values give true.
                metaData["privacy.consent"] = ccpaStr != "0"
            } else settings.ccpaStatus.let {
                if (it != 0) metaData["privacy.consent"] = (it != 2)
            }
            metaData.commit()
        } catch (t: Throwable) {
            try {
                warning(t.toString())
            } catch (t: Throwable) {
                onInitialized(false, t.toString())
            }
        }
    }

    override fun onInitializationComplete() {
        onInitialized(true, "")
    }

    override fun onInitializationFailed(
        error: UnityAds.UnityAdsInitializationError?,
        message: String?
    ) {
        onInitialized(false, message ?: "Unknown")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        when (size) {
            // Medium rectangles get no agent, and the error is thrown to the caller.
            AdSize.MEDIUM_RECTANGLE -> throw NotImplementedError()
            else -> return UnityBannerAgent(info.getString("banner_PlacementID", "banner", null))
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("inter_PlacementID", "video", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("reward_PlacementID", "rewardedVideo", null))
    }

    private class UnityBannerAgent(private val placementId: String) : MediationBannerAgent(),
        BannerView.IListener {
        override fun getVersionInfo(): String {
            return SdkProperties.getVersionName()
        }

        override fun requestAd() {
            // A banner that has already loaded is reported again without reloading. Otherwise the
            // load goes through onRequestMainThread and the base request logic also runs.
            if (isAdReady) {
                onAdLoaded()
            } else {
                requestMainThread()
                super.requestAd()
            }
        }

        private var bannerView: BannerView? = null

        override fun onRequestMainThread() {
            // An existing BannerView is reused across requests. A new one with the agent's current
            // size is built only when none exists, for example after a failed load or a dispose
            // cleared it.
            val banner = bannerView ?: BannerView(
                findActivity(), placementId, UnityBannerSize(size.width, size.height)
            ).also { bannerView = it }
            banner.listener = this
            banner.load()
        }

        override fun resume() {
            // Points the Unity SDK at the current activity before resuming.
            ClientProperties.setActivity(findActivity())
            super.resume()
        }

        override fun getView(): View? {
            return bannerView
        }

        override fun disposeAd() {
            // Clearing bannerView makes the next request build a fresh view.
            super.disposeAd()
            destroyMainThread(bannerView)
            bannerView = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is BannerView) target.destroy()
        }

        override fun onBannerLoaded(view: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerClick(view: BannerView?) {
            onAdClicked()
        }

        override fun onBannerLeftApplication(view: BannerView?) {
        }

        override fun onBannerFailedToLoad(view: BannerView?, errorInfo: BannerErrorInfo?) {
            // The failed view is destroyed and dropped, so a retry creates a new one. Errors other
            // than no-fill also pass 120f to onAdFailedToLoad.
            destroyMainThread(bannerView)
            bannerView = null
            if (errorInfo == null) onAdFailedToLoad("Unknown error")
            else if (errorInfo.errorCode == BannerErrorCode.NO_FILL) onAdFailedToLoad("No Fill")
            else onAdFailedToLoad(errorInfo.errorCode.name + ": " + errorInfo.errorMessage, 120f)
        }
    }

    private class UnityFullscreenAgent(private val placementId: String) : MediationAgent(),
        IUnityAdsLoadListener, IUnityAdsShowListener {
        override fun getVersionInfo(): String {
            return SdkProperties.getVersionName()
        }

        override fun requestAd() {
            requestMainThread()
        }

        override fun onRequestMainThread() {
            UnityAds.load(placementId, this)
        }

        override fun showAd() {
            val activity = findActivity()
            // Showing on a finishing activity is refused with an exception that the caller must
            // handle.
            if (!activity.isFinishing) {
                UnityAds.show(activity, placementId, this)
            } else throw Exception("Target activity is finishing")
        }

        override fun onUnityAdsAdLoaded(placement: String?) {
            onAdLoaded()
        }

        override fun onUnityAdsFailedToLoad(
            placement: String?,
            error: UnityAds.UnityAdsLoadError?,
            message: String?
        ) {
            if (error == UnityAds.UnityAdsLoadError.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else onAdFailedToLoad(message)
        }

        override fun onUnityAdsShowStart(placement: String?) {
            onAdShown()
        }

        override fun onUnityAdsShowClick(placement: String?) {
            onAdClicked()
        }

        override fun onUnityAdsShowFailure(
            placement: String?,
            error: UnityAds.UnityAdsShowError?,
            message: String?
        ) {
            // The reason uses the SDK message first, then the error name, then "Internal".
            val reason = message ?: error?.name
            showFailed(reason ?: "Internal")
        }

        override fun onUnityAdsShowComplete(
            placement: String?,
            state: UnityAds.UnityAdsShowCompletionState?
        ) {
            // Only a completed view triggers onAdCompleted, but every completion state still
            // closes the ad.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                onAdCompleted()
            }
            onAdClosed()
        }
    }
}
