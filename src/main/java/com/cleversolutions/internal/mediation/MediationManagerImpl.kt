/*
 * Coordinates ad mediation for one manager id: the constructor builds placeholder interstitial and
 * rewarded controllers, registers the manager and queues task 0, which starts network monitoring
 * and then applies demo or cached settings or fetches remote ones. Most public calls wrap their
 * work in a ManagerTask passed to CASHandler, so loading, showing, enabling and settings updates
 * happen inside the task's run switch. applyRemoteSettings is where settings take effect. It
 * pushes privacy and intervals, configures adapters, replaces every banner, interstitial and
 * rewarded controller with one built from settingsData, and reports initialization success at most
 * once.
 */
package com.cleversolutions.internal.mediation

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.InterstitialTimer
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.BannerViewImpl
import com.cleversolutions.internal.SettingsLoader
import com.cleversolutions.internal.content.AdShowController
import com.cleversolutions.internal.ServiceContext
import com.cleversolutions.internal.bidding.DeviceInfo

/**
 * enabledFlags is a bit mask of AdTypeFlags that task 7 changes and isEnabled reads; initListener
 * is cleared once success has been posted.
 */
internal class MediationManagerImpl(
    override val managerID: String,
    data: AdsSettingsData,
    private var enabledFlags: Int,
    override val settings: AdsSettingsImpl,
    private var initListener: OnInitializationListener?
) : MediationManager {

    /**
     * One banner controller per requested size, created lazily by attachBanner; the rebuild loop
     * in applyRemoteSettings walks the map in insertion order.
     */
    private val banners = LinkedHashMap<AdSize, BannerMediationManager>()
    /**
     * Replaced by a new controller on every applyRemoteSettings; until then the init block's
     * placeholder is used.
     */
    private var interstitialMediation: MediationController
    private var rewardedMediation: MediationController

    override val onAdLoadEvent = CASEvent<AdLoadCallback>()
    override val onStatusChanged = CASEvent<AdStatusListener>()

    /**
     * Compares with true, so a null testMode counts as not demo.
     */
    override val isDemoAdMode: Boolean
        get() = AdapterRegistry.testMode == true

    /**
     * Starts from the constructor data and is replaced only by task 14 when a non-null update
     * arrives; applyRemoteSettings reads it and marks it actual.
     */
    var settingsData: AdsSettingsData = data
        private set
    /**
     * Pending retry from scheduleSettingsTimeout; task 14 cancels and clears it so a late timeout
     * cannot apply settings again.
     */
    private var settingsJob: CASJob? = null

    override var lastPageAdContent: LastPageAdContent? = null
        set(value) {
            // Non-null content with an empty destinationURL is rejected with a log and the
            // previous value is kept; null always clears the field.
            if (value != null && value.destinationURL.isEmpty()) {
                Log.e(
                    "CAS",
                    "Last Page Ad should always have a non-empty destination" +
                            " URL. Please fill ad fields and try again to apply the content."
                )
            } else field = value
        }

    override var bannerSize: AdSize = AdSize.BANNER
        set(value) {
            // The manager is looked up under the old size before the field changes, so the
            // controller of the previous size is asked to show what it queued for the new size.
            val manager = banners[field]
            field = value
            manager?.showQueuedBySize(value)
        }

    override val isFullscreenAdVisible get() = AdShowController.isShowing

    override fun isAdReady(type: AdType): Boolean {
        if (type === AdType.Banner) {
            // An empty block-reason string means nothing prevents showing; a size with no attached
            // manager yields false.
            return banners[bannerSize]?.getShowBlockReason(false, false)
                ?.isEmpty() == true
        }
        // Fullscreen readiness also requires a loaded ad and respects the interstitial timer; any
        // other type gives null from getMediation and so false.
        return getMediation(type)?.getShowBlockReason(
            checkLoaded = true,
            useInterstitialTimer = true
        )?.isEmpty() == true
    }

    @Deprecated("")
    override fun show(type: AdType) {
        show(type, null)
    }

    @Deprecated("")
    override fun show(type: AdType, callback: AdCallback?) {
        // Maps the type to the task id used by run; any other type is logged and dropped.
        val id = when (type) {
            AdType.Interstitial -> 4
            AdType.Rewarded -> 5
            else -> {
                Log.e(
                    "CAS",
                    "You are trying to show an invalid ad type." +
                            " Only Interstitial and Reward ads are supported."
                )
                return
            }
        }
        // Uses the same ids as showInterstitial and showRewardedAd, but with a null activity.
        CASHandler.selft(ManagerTask(id, null, callback))
    }

    override fun showInterstitial(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(ManagerTask(4, activity, callback))
    }

    override fun showRewardedAd(activity: Activity, callback: AdCallback?) {
        CASHandler.selft(ManagerTask(5, activity, callback))
    }

    override fun isValidCallback(type: AdType, callback: AdCallback): Boolean {
        return false
    }

    override fun getLastActiveMediation(type: AdType): String {
        // Reads a stored preference whose key ends with the type name, e.g.
        // lastadsinfoshowmediationInterstitial.
        return SettingsLoader.readPref("lastadsinfoshowmediation" + type.name)
    }

    override fun loadRewardedVideo() = loadRewardedAd()

    override fun loadRewardedAd() {
        CASHandler.selft(ManagerTask(3))
    }

    override fun loadInterstitial() {
        CASHandler.selft(ManagerTask(2))
    }

    override fun setManualPauseControl(isManual: Boolean) {
    }

    override fun setEnabled(type: AdType, enable: Boolean) {
        if (AdapterRegistry.isNativeDebugMode) {
            Log.v("CAS", "Set enabled processing by user of type $type to $enable")
        }
        // The flag changes inside task 7, not here, so isEnabled can report the old state until
        // that task runs.
        CASHandler.selft(ManagerTask(7, type, enable))
    }

    override fun isEnabled(type: AdType): Boolean {
        val flag = type.toFlag()
        // True only when every bit of the type's flag is set in enabledFlags.
        return enabledFlags and flag == flag
    }

    override fun enableAppReturnAds(callback: AdCallback) {
        CASHandler.selft(ManagerTask(16, callback))
    }

    override fun skipNextAppReturnAds() {
        CASHandler.selft(ManagerTask(18))
    }

    override fun disableAppReturnAds() {
        CASHandler.selft(ManagerTask(17))
    }

    override fun getMediationStatus(type: AdType): List<AdStatusHandler> {
        // Non-bidding view for the current banner size or fullscreen type; a null result becomes
        // an empty list.
        return getInternalRef(type, false, bannerSize)?.second ?: emptyList()
    }

    override fun getMediationOrder(type: AdType): List<MediationInfo> {
        return getInternalRef(type, false, bannerSize)?.first ?: emptyList()
    }

    @Deprecated("")
    override fun hideBanner() {
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun getInternalRef(
        type: AdType, forBidding: Boolean, bannerSize: AdSize?
    ): Pair<List<MediationInfo>, List<AdStatusHandler>>? {
        // Banners need a size to pick a controller; a null size, or one never attached, returns
        // null.
        val mediation = if (type === AdType.Banner) {
            bannerSize?.let { banners[it] }
        } else getMediation(type)
        if (mediation != null) {
            // The waterfall branch drops null agents, so its two lists can differ in length.
            return if (forBidding) {
                // For bidding, the bid items serve directly as status handlers and, through their
                // data, as the info list, so both lists have the same length and order.
                val units = mediation.biddingManager.bidItems
                Pair(ArrayList<MediationInfo>(units.size).apply {
                    units.forEach {
                        add(it.data)
                    }
                }, units)
            } else Pair(
                mediation.waterfallManager.getNetData(),
                mediation.waterfallManager.getAgents().filterNotNull()
            )
        }
        return null
    }

    internal fun getMediation(type: AdType): MediationController? {
        if (type === AdType.Interstitial) return interstitialMediation
        if (type === AdType.Rewarded) return rewardedMediation
        return null
    }

    internal fun postAttachBanner(container: BannerViewImpl) {
        CASHandler.selft(ManagerTask(11, container))
    }

    @WorkerThread
    internal fun attachBanner(container: BannerViewImpl) {
        // Reuses the controller for this size; otherwise one is created from the current banner
        // settings and stored before loading, so later containers of the same size share it.
        var manager: BannerMediationManager? = banners[container.size]
        if (manager != null) {
            manager.loadBanner(container)
        } else {
            manager = BannerMediationManager(
                AdType.Banner,
                this,
                settingsData.banner,
                container.size
            )
            banners[container.size] = manager
            manager.loadBanner(container)
        }
    }

    internal fun notifyAdStatus(status: AdStatusHandler) {
        // Reads next before calling each listener and catches every exception, so one failing
        // listener does not stop the rest from being notified.
        var node = onStatusChanged.root
        while (node != null) {
            val current = node
            node = current.next
            try {
                current.value.onAdStatusChanged(status)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
        }
    }

    internal fun updateSettings(settings: AdsSettingsData?) {
        postSettingsUpdate(settings)
    }

    // Retries until the network is available, then applies settings without a remote update
    private fun scheduleSettingsTimeout() {
        // Without a network it reschedules itself every 10000 ms; once connected it posts task 14
        // with null, which keeps the current settingsData.
        settingsJob = CASHandler.post(10000L) {
            if (CASHandler.isNetworkConnected()) {
                postSettingsUpdate(null)
            } else scheduleSettingsTimeout()
        }
    }

    /**
     * Every settings update, including a null failure, goes through task 14, which cancels the
     * pending timeout before applying.
     */
    private fun postSettingsUpdate(settings: AdsSettingsData?) {
        CASHandler.selft(ManagerTask(14, settings))
    }

    @WorkerThread
    private fun loadSettings() {
        // Adapters are created before any branch, so they exist when applyRemoteSettings
        // configures them.
        AdapterRegistry.createAdapters()

        // Demo mode and actual cached data apply at once. Otherwise the timeout is armed before
        // task 1 goes to postIO, so a fetch that never reports still reaches task 14 once the
        // network is up.
        if (isDemoAdMode) {
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", "Apply DEMO ad data for test")
            }
            applyRemoteSettings()
        } else if (settingsData.actual) {
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", "Remote Settings loaded from cache")
            }
            applyRemoteSettings()
        } else {
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", "Require update Remote Settings")
            }
            scheduleSettingsTimeout()
            CASHandler.postIO(ManagerTask(1))
        }
    }

    @WorkerThread
    private fun applyRemoteSettings() {
        SettingsLoader.applyPrivacyPolicy(settingsData.privacy)

        // Only refresh values above 4 seconds are applied; values of 4 or less leave the current
        // setting.
        if (settingsData.banner_refresh > 4) {
            settings.setBannerRefreshSeconds(settingsData.banner_refresh)
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", "The interval display Banner between load next Ad changed to " +
                        "${settingsData.banner_refresh} seconds by Remote Settings")
            }
        }
        // Any value of -1 or lower keeps the current interval; 0 is applied.
        if (settingsData.inter_delay > -1) {
            settings.interstitialInterval = settingsData.inter_delay
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", "The interval between impressions Interstitial Ad " +
                        "changed to ${settingsData.inter_delay} seconds by Remote Settings")
            }
        }

        if (AdapterRegistry.isNativeDebugMode) {
            Log.d("CAS", "Create mediation with layers: ${settingsData.providers.size} " +
                    "Privacy policy: ${settingsData.privacy}")
        }

        // Set before adapters are configured; loadSettings checks this same flag to skip fetching.
        settingsData.actual = true
        // Null provider entries are logged and skipped instead of ending the loop.
        for (data in settingsData.providers) {
            if (data != null) {
                AdapterRegistry.applySettings(data, settingsData)
            } else Log.w("CAS", "Create are empty info")
        }
        DeviceInfo.applyRemoteData(ServiceContext.context, settingsData)
        AdapterRegistry.initEarlyAdapters()

        if (isDemoAdMode) {
            Log.e(
                "CAS",
                "Initialization complete in TEST AD MODE by CAS version: " +
                        CAS.getSDKVersion() + " for enabled placements: " +
                        enabledFlags.toString(2) +
                        "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" +
                        "\nMake sure you replace these test ad mode to FALSE before publishing your app." +
                        "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.d(
                "CAS",
                "Initialization complete with id: $managerID by CAS version: " +
                        CAS.getSDKVersion() + " for enabled placements: " +
                        enabledFlags.toString(2)
            )

            if (settingsData.sdkVersion in 1..2500) {
                Log.w(
                    "CAS",
                    "Your CAS SDK is out of date and you are missing out on a lot of revenue opportunities!" +
                            "\nYou can find our latest SDK on GitHub:" +
                            "\nhttps://releases.example/android/releases"
                )
            }

            ServiceContext.contextOrNull?.also {
                Log.d("CAS", SettingsLoader.getTestDeviceId(it))
            }
        }

        // Each existing size gets a controller built from the new settings, which receives the old
        // one through onPreviousManagerChanged; setValue replaces it without changing the key set
        // during iteration.
        for (entry in banners.entries) {
            val newManager = BannerMediationManager(AdType.Banner, this, settingsData.banner, entry.key)
            newManager.onPreviousManagerChanged(entry.value)
            entry.setValue(newManager)
        }
        var newManager = MediationController(
            AdType.Interstitial, this, settingsData.interstitial, null
        )
        // The old controller is handed over only when its type is enabled; otherwise it is
        // dropped.
        if (enabledFlags and AdTypeFlags.Interstitial != 0) newManager.onPreviousManagerChanged(interstitialMediation)
        interstitialMediation = newManager
        newManager = MediationController(AdType.Rewarded, this, settingsData.rewarded, null)
        if (enabledFlags and AdTypeFlags.Rewarded != 0) newManager.onPreviousManagerChanged(rewardedMediation)
        rewardedMediation = newManager

        // The listener is cleared before task 15 is posted through CASHandler.main, so later
        // applyRemoteSettings calls do not report initialization again.
        initListener?.also {
            initListener = null
            CASHandler.main(ManagerTask(15, it))
        }
    }

    //#region Internal ManagerTask

    // Runs the manager action selected by id
    private inner class ManagerTask(
        private val id: Int,
        private val param: Any? = null,
        private val extraParam: Any? = null
    ) : Runnable {

        @SuppressLint("MissingPermission")
        override fun run() {
            // Ids: 0 start, 1 fetch, 2 and 3 load, 4 and 5 show, 7 enable or disable, 11 attach a
            // banner, 14 apply a settings update, 15 report success, 16 to 18 drive
            // InterstitialTimer; any other id does nothing.
            when (id) {
                0 -> {
                    CASHandler.startNetworkMonitor(ServiceContext.context)
                    loadSettings()
                }
                1 -> {
                    // A null URL leaves nothing to fetch, so the current settingsData is applied
                    // directly; a failed loadRemote only reports failure and leaves the armed
                    // timeout to retry.
                    val settingsURL = SettingsLoader.buildSettingsUrl(managerID, enabledFlags)
                    if (settingsURL != null) {
                        if (!SettingsLoader.loadRemote(this@MediationManagerImpl, settingsURL)) {
                            initListener?.onInitialization(false, "No network")
                        }
                    } else applyRemoteSettings()
                }
                2 -> interstitialMediation.startLoad()
                3 -> rewardedMediation.startLoad()
                // The as? casts give null for a missing activity or callback instead of throwing,
                // which the deprecated show path needs.
                4 -> interstitialMediation.show(param as? Activity, extraParam as? AdCallback, true)
                5 -> rewardedMediation.show(param as? Activity, extraParam as? AdCallback, true)
                7 -> {
                    // Plain casts: only setEnabled builds task 7, always with an AdType and a
                    // Boolean.
                    val adType = param as AdType
                    val enable = extraParam as Boolean
                    val adFlag = adType.toFlag()
                    if (enable) {
                        enabledFlags = enabledFlags or adFlag
                        // Enabling restarts auto-loading only for the matching controllers; every
                        // banner size resumes.
                        if (adFlag == AdTypeFlags.Banner) {
                            for ((_, value) in banners) {
                                value.autoLoad()
                            }
                        } else if (adFlag == AdTypeFlags.Interstitial) {
                            interstitialMediation.autoLoad()
                        } else if (adFlag == AdTypeFlags.Rewarded) {
                            rewardedMediation.autoLoad()
                        }
                    } else {
                        // Setting the bit and then toggling it always clears it: with enabledFlags
                        // 0b101 and adFlag 0b001, or gives 0b101 and xor gives 0b100, whether the
                        // bit was set before or not.
                        enabledFlags = enabledFlags or adFlag
                        enabledFlags = enabledFlags xor adFlag
                    }
                }
                11 -> attachBanner(param as BannerViewImpl)
                14 -> {
                    settingsJob?.also {
                        it.cancel()
                        settingsJob = null
                    }
                    (param as? AdsSettingsData)?.also {
                        if (AdapterRegistry.isNativeDebugMode) {
                            Log.d("CAS", "Update Remote settings success")
                        }
                        settingsData = it
                    } ?: run {
                        if (AdapterRegistry.isNativeDebugMode) {
                            Log.d("CAS", "Update Remote settings failed")
                        }
                    }
                    applyRemoteSettings()
                }
                15 -> (param as OnInitializationListener).onInitialization(true, null)
                16 -> InterstitialTimer.start(
                    this@MediationManagerImpl, param as AdCallback
                )
                17 -> InterstitialTimer.stop(this@MediationManagerImpl)
                18 -> InterstitialTimer.dismiss()
            }
        }
    }

    //#endregion Internal ManagerTask

    init {
        // Demo content carries a non-empty destination URL, so the setter accepts it.
        if (isDemoAdMode) lastPageAdContent = LastPageAdContent(
            "Example Network",
            "Nice job! You're displaying test ad from CAS.",
            "https://landing.example",
            "",
            "https://landing.example/img/logo.png"
        )

        // Placeholders built with empty arrays, so getMediation never returns null for these two
        // types before settings are applied.
        interstitialMediation = MediationController(AdType.Interstitial, this, intArrayOf(), null)
        rewardedMediation = MediationController(AdType.Rewarded, this, intArrayOf(), null)
        ServiceContext.registerManager(this)
        // Queued last, after both controllers exist and the manager is registered, because
        // loadSettings can call applyRemoteSettings, which reads and replaces them.
        CASHandler.selft(ManagerTask(0))
    }
}
