/*
 * Connects the Google Mobile Ads SDK to the CAS mediation framework. The adapter starts the SDK
 * and builds one agent for each banner, interstitial and rewarded placement, plus a separate app
 * open adapter. Startup runs in a set order: initMain builds the request configuration, locks
 * "IronSource" and calls MobileAds.initialize with this object as the listener.
 * onInitializationComplete then posts this object to CASHandler, and run unlocks "IronSource" and
 * finishes the delayed init. The agents load through requestMainThread into onRequestMainThread.
 * SDK load results become onAdLoaded or onAdFailedToLoad with retry delays, and show events pass
 * through AdMobFullScreenCallback.
 */
package com.cleversolutions.adapters.admob

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.annotation.MainThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.AppOpenAdAdapter
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * The adapter is its own init listener and its own Runnable, so the hop from SDK completion onto
 * CASHandler reuses this instance and needs no extra objects.
 */
class AdMobMediationAdapter : MediationAdapter("AdMob"), OnInitializationCompleteListener, Runnable {

    /**
     * The same version string is reported by the banner and interstitial agents; the rewarded and
     * app open ones report an empty string.
     */
    override fun getVersionAndVerify(): String = "20.3.0"

    override fun getRequiredVersion(): String = ""

    override fun isEarlyInit(): Boolean = true

    override fun initMain() {
        val context = contextService.context
        // The RAM check runs only on API levels 26 and 27; every other level goes straight to the
        // App ID check.
        if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
            // Android 8 devices with less than 1500 MB of RAM are not supported
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memory = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memory)
            // totalMem is in bytes, and dividing by 1048576 (1024 × 1024) gives whole megabytes.
            // For example, 1610612736 bytes gives 1536 and passes, while 1073741824 bytes gives
            // 1024 and is rejected.
            val deviceRAM = (memory.totalMem / 1048576L).toInt()
            if (deviceRAM < 1500) {
                // Returning here means no MobileAds call is ever made on a rejected device, and
                // the "IronSource" lock is never taken.
                onInitialized(false, "Not supported Android 8")
                return
            }
        }
        verifyAppId(context)
        // Starting from the current configuration keeps values set elsewhere. Only the audience
        // tags and, when present, the test device IDs are overwritten.
        val config = MobileAds.getRequestConfiguration().toBuilder()
        applySettings(config)
        // The test device list is replaced only when settings has IDs, so an empty set leaves any
        // existing list in place.
        if (settings.testDeviceIDs.isNotEmpty()) {
            config.setTestDeviceIds(settings.testDeviceIDs.toList())
        }
        MobileAds.setRequestConfiguration(config.build())
        // This stops the SDK from starting its own mediation adapters during initialize.
        MobileAds.disableMediationAdapterInitialization(context)
        // This lock is paired with unlockInitializeNetwork in run(), which executes only after the
        // SDK reports completion. Removing either call breaks the pairing.
        lockInitializeNetwork("IronSource")
        MobileAds.initialize(context, this)
        onMuteAdSoundsChanged(settings.mutedAdSounds)
    }

    private fun verifyAppId(context: Context) {
        try {
            // Only App IDs that contain '~' are checked against the manifest, and demo mode skips
            // the check entirely.
            if (isDemoAdMode || appID.indexOf('~') == -1) return
            val ai = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )
            // If the app has no meta-data, metaData is null and the next call throws. The catch
            // below logs that as a warning, and init carries on.
            val bundle = ai.metaData
            val manifestAppID = bundle.getString(
                "com.google.android.gms.ads.APPLICATION_ID"
            )
            // A mismatch is only logged; initialization still proceeds with the SDK.
            if (manifestAppID != appID) {
                Log.e(
                    "CAS",
                    "The Google Mobile Ads SDK was initialized incorrectly. " +
                            "Please set a valid App ID inside the AndroidManifest.\n" +
                            "Valid: $appID\nCurrent: $manifestAppID"
                )
            }
        } catch (e: Throwable) {
            warning(e.toString())
        }
    }

    /**
     * The status argument is ignored. All remaining init work runs on CASHandler, not on the SDK's
     * callback thread.
     */
    override fun onInitializationComplete(status: InitializationStatus?) {
        // Continue initialization on the CAS handler
        CASHandler.post(this)
    }

    override fun onMuteAdSoundsChanged(newValue: Boolean) {
        MobileAds.setAppMuted(newValue)
    }

    override fun run() {
        unlockInitializeNetwork("IronSource")
        // This is reached only after MobileAds.initialize has completed, so the "IronSource" lock
        // spans the entire SDK startup.
        onInitializeDelayed(1000)
    }

    private fun applySettings(builder: RequestConfiguration.Builder) {
        // Each branch sets both tags, so a setting from an earlier configuration cannot survive.
        // CHILDREN maps to TRUE, NOT_CHILDREN maps to FALSE, and any other audience maps to
        // UNSPECIFIED.
        if (settings.taggedAudience == Audience.CHILDREN) {
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
        } else if (settings.taggedAudience == Audience.NOT_CHILDREN) {
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
        } else {
            builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
            builder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // The ad unit comes from the "banner_AdUnit" key of the mediation info, and the literal is
        // passed as its default.
        val adUnitId = info.getString("banner_AdUnit", "ca-app-pub-3940256099942544/6300978111", null)
        return AdMobBannerAgent(adUnitId)
    }

    /**
     * The AdView is created lazily on request and dropped on failure or dispose, so each of those
     * cases leads to a fresh view on the next request.
     */
    private class AdMobBannerAgent(private val adUnitId: String) : MediationBannerAgent(false) {
        private var adView: AdView? = null
        private val adListener = AdMobBannerListener(this)

        override val versionInfo: String
        get() = "20.3.0"

        override val view: AdView?
        get() = adView

        /**
         * With no view, a new transparent AdView is built with the agent's size and unit. If a
         * view exists and is already ready, loaded is reported at once and no new load is made.
         */
        override fun requestAd() {
            val adView = adView
            if (adView == null) {
                destroyMainThread(view)
                val newView = AdView(contextService.context)
                this.adView = newView
                newView.setBackgroundColor(Color.TRANSPARENT)
                newView.setAdSize(toAdMobSize(size, contextService))
                newView.adUnitId = adUnitId
            } else if (isAdReady()) {
                onAdLoaded()
                return
            }
            // Enable automatically refresh management
            refreshable = adSettings.bannerRefreshInterval < 30 || overpriced
            super.requestAd()
            requestMainThread()
        }

        @MainThread
        @SuppressLint("MissingPermission")
        override fun onRequestMainThread() {
            // Runs on the main thread after requestAd has created the view, which is why the
            // non-null assertion holds.
            val currentView = view!!
            currentView.visibility = View.VISIBLE
            // Visibility is set and then read back. If it did not take effect, the load is not
            // attempted and an Error is thrown instead.
            if (currentView.visibility == View.VISIBLE) {
                // The view stays paused while it loads; showAd resumes it.
                currentView.pause()
                currentView.adListener = adListener
                currentView.loadAd(adRequest)
            } else throw Error("Ad blocked by OS")
        }

        override fun showAd() {
            super.showAd()
            // The view resumes only after the base show logic has run.
            view!!.resume()
        }

        override fun hideAd() {
            // Pausing before the base hide stops the hidden view from running its own activity.
            view?.pause()
            super.hideAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            // Destroying and clearing the view here makes the next requestAd build a new AdView.
            destroyMainThread(view)
            adView = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            // Only AdView targets get the SDK destroy; other targets get just the base handling.
            if (target is AdView) target.destroy()
        }

        override fun onAdFailedToLoad(message: String?, refreshInSec: Float) {
            // The failed view is destroyed and cleared before base failure handling, so any retry
            // starts with a new view.
            destroyMainThread(view)
            adView = null
            super.onAdFailedToLoad(message, refreshInSec)
        }
    }

    private class AdMobBannerListener(private val agent: MediationAgent) : AdListener() {

        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // An internal error retries after 300 seconds, and no fill reports "No Fill" with 180
            // seconds. Any other code uses the agent's default delay.
            when (error.code) {
                AdRequest.ERROR_CODE_INTERNAL_ERROR -> agent.onAdFailedToLoad(error.message, 300f)
                AdRequest.ERROR_CODE_NO_FILL -> agent.onAdFailedToLoad("No Fill", 180f)
                else -> agent.onAdFailedToLoad(error.message)
            }
        }

        override fun onAdOpened() {
            // The banner being opened is reported to the agent as shown.
            agent.onAdShown()
        }

        override fun onAdClicked() {
            agent.onAdClicked()
        }

        override fun onAdClosed() {
            agent.onAdClosed()
        }
    }


    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // The unit comes from the "inter_AdUnit" key, with the literal as its default.
        val adUnitId = info.getString("inter_AdUnit", "ca-app-pub-3940256099942544/8691691433", null)
        return AdMobInterstitialAgent(adUnitId)
    }

    private class AdMobInterstitialAgent(
        private val adUnitId: String
    ) : MediationAgent() {
        private var interstitialAd: InterstitialAd? = null
        private val callback = AdMobFullScreenCallback(this)

        override val versionInfo: String
        get() = "20.3.0"

        override fun requestAd() {
            // The SDK load is deferred to onRequestMainThread on the main thread.
            requestMainThread()
        }

        override fun onRequestMainThread() {
            InterstitialAd.load(
                contextService.context, adUnitId, adRequest, object : InterstitialAdLoadCallback() {

                    override fun onAdLoaded(ad: InterstitialAd) {
                        // The ad is stored and the shared callback attached before notifying, so
                        // show and dismiss events are routed by the time the agent sees loaded.
                        interstitialAd = ad
                        ad.fullScreenContentCallback = callback
                        this@AdMobInterstitialAgent.onAdLoaded()
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        // Failure codes map the same way as for banners: 300 seconds for an
                        // internal error and 180 seconds for no fill.
                        when (error.code) {
                            AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                                this@AdMobInterstitialAgent.onAdFailedToLoad(error.message, 300f)
                            }
                            AdRequest.ERROR_CODE_NO_FILL -> {
                                this@AdMobInterstitialAgent.onAdFailedToLoad("No Fill", 180f)
                            }
                            else -> this@AdMobInterstitialAgent.onAdFailedToLoad(error.message)

                        }
                    }
                })
        }

        override val isAdCached: Boolean
            get() = super.isAdCached && interstitialAd != null

        override fun showAd() {
            // This assumes isAdCached was true; with no loaded ad, the assertion throws.
            interstitialAd!!.show(findActivity())
        }

        override fun disposeAd() {
            super.disposeAd()
            // The callback is cleared so a disposed ad can no longer report events to this agent.
            interstitialAd?.fullScreenContentCallback = null
            interstitialAd = null
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // The unit comes from the "reward_AdUnit" key, with the literal as its default.
        val adUnitId = info.getString("reward_AdUnit", "ca-app-pub-3940256099942544/5224354917", null)
        return AdMobRewardedAgent(adUnitId)
    }

    /**
     * The agent is its own reward listener; it passes itself to show so an earned reward reaches
     * onUserEarnedReward.
     */
    class AdMobRewardedAgent(
        private val adUnitId: String
    ) : MediationAgent(), OnUserEarnedRewardListener {
        private var rewardedAd: RewardedAd? = null
        private val callback = AdMobFullScreenCallback(this)

        override fun requestAd() {
            requestMainThread()
        }

        override val versionInfo: String
        get() = ""

        override fun onRequestMainThread() {
            RewardedAd.load(
                contextService.context, adUnitId, adRequest, object : RewardedAdLoadCallback() {

                    override fun onAdLoaded(ad: RewardedAd) {
                        rewardedAd = ad
                        ad.fullScreenContentCallback = callback
                        this@AdMobRewardedAgent.onAdLoaded()
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        when (error.code) {
                            AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                                this@AdMobRewardedAgent.onAdFailedToLoad(error.message, 300f)
                            }
                            AdRequest.ERROR_CODE_NO_FILL -> {
                                this@AdMobRewardedAgent.onAdFailedToLoad("No Fill", 180f)
                            }
                            else -> this@AdMobRewardedAgent.onAdFailedToLoad(error.message)
                        }
                    }
                })
        }

        override val isAdCached: Boolean
            get() = super.isAdCached && rewardedAd != null

        override fun showAd() {
            // Passing this as the listener ties the reward to this agent's completion event.
            rewardedAd!!.show(findActivity(), this)
        }

        override fun disposeAd() {
            // Unlike the interstitial, the ad is cleared before the base dispose rather than after
            // it.
            rewardedAd?.fullScreenContentCallback = null
            rewardedAd = null
            super.disposeAd()
        }

        override fun onUserEarnedReward(item: RewardItem) {
            // Earning the reward is reported as completion, independent of the show and close
            // events from the shared callback.
            onAdCompleted()
        }
    }

    override fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter {
        // The settings string is passed straight through and used as the ad unit ID.
        return AdMobAppOpenAdapter(settings, manager)
    }

    /**
     * The adapter is its own AppOpenAd load callback. Only one loadCallback is kept, so a second
     * loadAd before the first finishes replaces the earlier listener.
     */
    private class AdMobAppOpenAdapter(
        private val adUnitId: String, manager: CASAppOpen
    ) : AppOpenAd.AppOpenAdLoadCallback(), AppOpenAdAdapter, AdStatusHandler {
        private var loadCallback: LoadAdCallback? = null
        private var appOpenAd: AppOpenAd? = null

        override fun toggleIgnoreMode() {
        }

        override fun loadAd(context: Context, isLandscape: Boolean, adCallback: LoadAdCallback?) {
            loadCallback = adCallback
            // This request is built from the global CAS settings, not the agents' adRequest.
            // Denied consent adds "npa" = "1", a CCPA opt-out adds "rdp" = 1, and a location is
            // added when one is set.
            val request = AdRequest.Builder().apply {
                val extras = Bundle()
                if (CAS.settings.userConsent == ConsentStatus.DENIED) {
                    extras.putString("npa", "1")
                }
                if (CAS.settings.ccpaStatus == CCPAStatus.OPT_OUT_SALE) {
                    extras.putInt("rdp", 1)
                }
                addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                val location = CAS.targetingOptions.location
                if (location != null) setLocation(location)
            }.build()
            // Orientation is chosen once per load from isLandscape: landscape when true, portrait
            // otherwise.
            AppOpenAd.load(
                context, adUnitId, request,
                if (isLandscape) AppOpenAd.APP_OPEN_AD_ORIENTATION_LANDSCAPE
                else AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                this
            )
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            // Any earlier ad is dropped, so a failed reload leaves nothing available.
            appOpenAd = null
            try {
                // The SDK error code and message are converted into a CAS AdError. An exception
                // thrown by the listener is logged, not passed back to the SDK.
                loadCallback?.onAdFailedToLoad(
                    com.cleversolutions.ads.AdError(error.code, error.message)
                )
            } catch (e: Throwable) {
                Log.e("CAS", "Catch App Open Ad exception on loaded:" + e.javaClass.name, e)
            }
            // The callback is cleared so each load notifies its listener only once.
            loadCallback = null
        }

        override fun onAdLoaded(ad: AppOpenAd) {
            // The ad is stored before notifying, so the listener sees isAdAvailable as true.
            appOpenAd = ad
            try {
                loadCallback?.onAdLoaded()
            } catch (e: Throwable) {
                Log.e("CAS", "Catch App Open Ad exception on loaded:" + e.javaClass.name, e)
            }
            loadCallback = null
        }

        override val isAdCached: Boolean
            get() = appOpenAd != null

        override val identifier: String
            get() = "AdMob"

        override val network: String
        get() = "AdMob"

        override val status: String
            get() = ""

        override val error: String
            get() = ""

        override val versionInfo: String
        get() = ""

        /**
         * The price is not reported; cpm is always 0.0.
         */
        override val cpm: Double
            get() = 0.0

        override val priceAccuracy: Int
        get() = 2

        override val isAdAvailable: Boolean
            get() = appOpenAd != null

        override val adType: AdType
            get() = AdType.None

        override fun show(activity: Activity, callback: AdCallback?, immersiveMode: Boolean) {
            // Each loaded ad can be shown once. It is cleared before show, so a second call
            // reports "Not ready" until loadAd succeeds again.
            val ad = appOpenAd
            if (ad == null) {
                callback?.onShowFailed("Not ready")
                return
            }
            appOpenAd = null
            // Without a callback, no content callback is attached and show events are not
            // reported.
            if (callback != null) {
                ad.fullScreenContentCallback = object: FullScreenContentCallback() {

                    override fun onAdFailedToShowFullScreenContent(error: AdError?) {
                        // A null error is reported as "Unknown".
                        callback.onShowFailed(error?.message ?: "Unknown")
                    }

                    override fun onAdShowedFullScreenContent() {
                        callback.onShown(this@AdMobAppOpenAdapter)
                    }

                    override fun onAdDismissedFullScreenContent() {
                        callback.onClosed()
                    }
                }
            }
            // Immersive mode is only switched on when requested and is never switched off here.
            if (immersiveMode) ad.setImmersiveMode(true)
            ad.show(activity)
        }
    }

    /**
     * One callback instance is shared per interstitial or rewarded agent and maps SDK full-screen
     * events onto that agent.
     */
    private class AdMobFullScreenCallback(
        private val agent: MediationAgent
    ) : FullScreenContentCallback() {

        override fun onAdFailedToShowFullScreenContent(error: AdError?) {
            // The whole AdError string is reported, or "Internal" when the error is null.
            agent.showFailed(error?.toString() ?: "Internal")
        }

        override fun onAdShowedFullScreenContent() {
            agent.onAdShown()
        }

        override fun onAdDismissedFullScreenContent() {
            agent.onAdClosed()
        }

        /**
         * Impressions are ignored; the agent is told the ad was shown through
         * onAdShowedFullScreenContent instead.
         */
        override fun onAdImpression() {
        }
    }
}
