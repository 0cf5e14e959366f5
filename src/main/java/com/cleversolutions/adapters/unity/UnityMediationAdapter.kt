/*
 * Connects the Unity Ads SDK to the mediation framework: it checks the SDK and the game id,
 * initializes the SDK on the main thread, and builds agents for banner, interstitial and rewarded
 * placements. initMain settles early cases directly. Otherwise it schedules run() on the main
 * thread, which writes mediation metadata, calls UnityAds.initialize with this adapter as
 * listener, and then commits GDPR and CCPA consent. The outcome reaches onInitialized through the
 * SDK's init callbacks or through run()'s outer catch. Each agent turns SDK load, show and banner
 * callbacks into the base agent's loaded, failed, shown, clicked, completed and closed calls.
 */
package com.cleversolutions.adapters.unity

import android.app.Activity
import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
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
import com.unity3d.ads.UnityAds.UnityAdsInitializationError
import com.unity3d.ads.UnityAds.UnityAdsLoadError
import com.unity3d.ads.UnityAds.UnityAdsShowCompletionState
import com.unity3d.ads.UnityAds.UnityAdsShowError
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import com.unity3d.services.core.properties.ClientProperties
import com.unity3d.services.core.properties.SdkProperties

/**
 * The adapter is both the init listener and a Runnable, so the same instance goes to
 * UnityAds.initialize and to CASHandler.main.
 */
class UnityMediationAdapter : MediationAdapter("Unity"), IUnityAdsInitializationListener,
    Runnable {

    override fun getVersionAndVerify(): String {
        // Checking the correctness of the import of the library into the project
        return SdkProperties.getVersionName() // com.unity3d.services:unity-ads
    }

    override fun getRequiredVersion(): String {
        return "3.7.5"
    }

    override fun prepareSettings(info: MediationInfo) {
       // A game id that is already set is kept. Otherwise it is read from the GameID key of the
       // mediation info.
       if (appID.isEmpty()) appID = info.getString("GameID", "1384702", "")
    }

    override fun getVerifyError(): String {
        // An empty string means the configuration passes. The checks are the same ones initMain
        // makes before initializing.
        return when {
            appID.isEmpty() -> "App Id is empty"
            !UnityAds.isSupported() -> "Not supported for API"
            else -> ""
        }
    }

    override fun initMain() {
        when {
            appID.isEmpty() -> onInitialized(false, "App Id is empty")
            !UnityAds.isSupported() -> onInitialized(false, "Not supported for API")
            // An SDK that is already initialized is reported as a success without setting debug
            // mode or consent again.
            UnityAds.isInitialized() -> onInitialized(true, "")
            else -> {
                // Debug mode is applied here, before run() reaches UnityAds.initialize.
                onDebugModeChanged(settings.debugMode)
                CASHandler.main(this) // runs run() on the main thread
            }
        }
    }

    override fun run() {
        // We launched on MainThread if we needed
        try {
            val context = contextService.application
            try {
                // Names the mediation layer and its CAS SDK version. This is committed before
                // initialize is called.
                val mediationMetaData = MediationMetaData(context)
                mediationMetaData.setName("CAS")
                mediationMetaData.setVersion(CAS.getSDKVersion())
                mediationMetaData.commit()
            }catch (e: Throwable){
                this.warning(e.toString())
            }

            // Because this adapter is the listener, the result arrives in onInitializationComplete
            // or onInitializationFailed. isDemoAdMode is passed as the test-mode flag.
            UnityAds.initialize(context, appID, isDemoAdMode, true, this)

            try{
                val unityMetaData = MetaData(context)
                val gdpr = getMetaData("U_gdpr")
                // An explicit U_gdpr metadata value overrides the global setting, and only "1"
                // counts as consent. Without an override, UNDEFINED leaves the key unset and
                // ACCEPTED maps to true.
                if (gdpr != null) {
                    unityMetaData["gdpr.consent"] = gdpr == "1"
                } else {
                    val userConsent = settings.userConsent
                    if (userConsent != ConsentStatus.UNDEFINED)
                        unityMetaData["gdpr.consent"] = (userConsent == ConsentStatus.ACCEPTED)
                }
                //CCPA
                val ccpa = getMetaData("U_ccpa")
                // An explicit U_ccpa value other than "0" grants privacy consent. Without an
                // override, an UNDEFINED status leaves the key unset.
                if (ccpa != null) {
                    unityMetaData["privacy.consent"] = ccpa != "0"
                } else {
                    val ccpaStatus = settings.ccpaStatus
                    if (ccpaStatus != CCPAStatus.UNDEFINED)
                        unityMetaData["privacy.consent"] =
                            (ccpaStatus != CCPAStatus.OPT_IN_SALE)
                }
                // Consent is committed after initialize has been called, in the same main-thread
                // pass.
                unityMetaData.commit()
            }catch (e: Throwable){
                this.warning(e.toString())
            }
        } catch (e: Throwable) {
            onInitialized(false, e.toString())
        }
    }

    override fun onInitializationComplete() {
        onInitialized(true, "")
    }

    override fun onInitializationFailed(error: UnityAdsInitializationError?, message: String?) {
        // A null message is reported as "Unknown". The error enum itself is not passed on.
        onInitialized(false, message ?: "Unknown")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // Medium rectangle throws NotImplementedError. Every other size shares one banner
        // placement, and its dimensions come from the agent's size when the view is built.
        if(size == AdSize.MEDIUM_RECTANGLE){
            throw NotImplementedError()
        }
        return UnityBannerAgent(info.getString("banner_PlacementID", "banner", null))
    }

    /**
     * Interstitial and rewarded use the same agent class and differ only in the placement key read
     * from the mediation info.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityAdAgent(info.getString("inter_PlacementID", "video", null))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityAdAgent(info.getString("reward_PlacementID", "rewardedVideo", null))
    }

    override fun onDebugModeChanged(active: Boolean) {
        UnityAds.setDebugMode(active)
    }

    /**
     * Holds one BannerView, reused across loads until disposal or a load failure destroys it.
     */
    private class UnityBannerAgent(private val placement: String) :
        MediationBannerAgent(), BannerView.IListener {
        var bannerView: BannerView? = null

        override val view: View?
        get() {
            return bannerView
        }

        override val versionInfo: String
        get() {
            return SdkProperties.getVersionName()
        }

        override fun requestAd() {
            when {
                // If adapter is ready back success loaded
                isAdReady() -> onAdLoaded()
                else -> {
                    requestMainThread()
                    super.requestAd()
                }
            }
        }

        override fun onRequestMainThread() {
            (bannerView ?: BannerView(findActivity(), placement,
                UnityBannerSize(size.width, size.height)).also { bannerView = it })
                .also { it.listener = this }
                .load()
        }

        override fun resume() {
            // For some adapters necessary in onPause/onResume set Activity context that paused
            ClientProperties.setActivity(findActivity())
            // The activity is set before the base resume runs.
            super.resume()
        }

        override fun disposeAd() {
            // Base disposal runs first. The view is then destroyed on the main thread, and the
            // reference is dropped so the next request builds a new view.
            super.disposeAd()
            destroyMainThread(bannerView)
            bannerView = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? BannerView)?.destroy()
        }

        override fun onBannerLoaded(bannerAdView: BannerView?) {
            onAdLoaded()
        }

        override fun onBannerClick(bannerAdView: BannerView?) {
            onAdClicked()
        }

        /**
         * Leaving the application is not reported to the mediation layer.
         */
        override fun onBannerLeftApplication(bannerAdView: BannerView?) {
        }

        override fun onBannerFailedToLoad(bannerAdView: BannerView?, errorInfo: BannerErrorInfo?) {
            // The failed view is destroyed so the next request creates a fresh one. Null and
            // NO_FILL errors get plain messages, while any other code reports its name and message
            // along with 120f.
            destroyMainThread(bannerView)
            bannerView = null
            if (errorInfo == null) {
                onAdFailedToLoad("Unknown error")
            } else if (errorInfo.errorCode == BannerErrorCode.NO_FILL) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad("${errorInfo.errorCode.name}: ${errorInfo.errorMessage}", 120f)
            }
        }

    }

    // Interstitial and Rewarded ad
    private class UnityAdAgent(private val placementId: String) : MediationAgent(),
        IUnityAdsLoadListener, IUnityAdsShowListener {
        override val versionInfo: String
        get() {
            return SdkProperties.getVersionName()
        }

        override fun requestAd() {
            // Request ads on main thread
            requestMainThread()
        }

        override fun onRequestMainThread(){
            UnityAds.load(placementId, this)
        }

        override fun showAd() {
            // Showing on a finishing activity throws instead of calling the SDK, leaving the
            // caller to handle the failure.
            val activity: Activity = findActivity()
            if (!activity.isFinishing) {
                UnityAds.show(activity, placementId, this)
            } else throw Exception("Target activity is finishing")
        }

        // Callback at ads load, when ended Request
        override fun onUnityAdsAdLoaded(placement: String?) {
            onAdLoaded()
        }

        /** Callback at error loading ads.
         * --> onError could be "NO_FILL" or other
         */
        override fun onUnityAdsFailedToLoad(placement: String?, error: UnityAdsLoadError?, message: String?) {
            // NO_FILL maps to a fixed message. Any other error passes the SDK message through,
            // which may be null.
            if (error == UnityAdsLoadError.NO_FILL) onAdFailedToLoad(
                "No Fill"
            ) else onAdFailedToLoad(
                message
            )
        }

        /** Callback when at starting show ads.
         */
        override fun onUnityAdsShowStart(placement: String?) {
            onAdShown()
        }

        /** Callback on user when after the click on ads.
         */
        override fun onUnityAdsShowClick(placement: String?) {
            onAdClicked()
        }

        /** Callback on unity ad view complete.
         * End user completed and exited from ads.
         */
        override fun onUnityAdsShowComplete(placement: String?, state: UnityAdsShowCompletionState?) {
            // Completion is reported only for COMPLETED, so a skipped ad closes without
            // onAdCompleted. onAdClosed is called in every case.
            if (state == UnityAdsShowCompletionState.COMPLETED) onAdCompleted()
            onAdClosed()
        }

        override fun onUnityAdsShowFailure(
            placement: String?,
            error: UnityAdsShowError?,
            message: String?
        ) {
            // The failure reason falls back from the message, to the error name, to "Internal".
            showFailed(message ?: error?.name ?: "Internal")
        }
    }
}
