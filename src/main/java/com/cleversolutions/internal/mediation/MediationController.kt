/*
 * Builds one ad type's bidding and waterfall managers from provider settings, then drives a load
 * cycle between them. Loading runs waterfall first while a level remains, then bidding, with
 * resolveBidding comparing the bid price against the cached waterfall agent's price. The private
 * state tracks the step, while loadStatus keeps parent.onAdLoadEvent from sending duplicate loaded
 * or failed events. getNextAgent, getShowBlockReason and show decide what gets displayed: the bid
 * winner, the waterfall agent, an interstitial fallback for rewarded ads, or the last-page ad. In
 * every mode except Manual, a failure schedules a retry of startLoad after SettingsLoader.timeout.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.DebugLog.printCatched
import com.cleversolutions.internal.DebugLog.printE
import com.cleversolutions.internal.DebugLog.printIfDebug
import com.cleversolutions.internal.ServiceContext
import com.cleversolutions.internal.SettingsLoader
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.content.AdShowController
import com.cleversolutions.internal.waterfall.WaterfallManager
import com.cleversolutions.lastpagead.LastPageAgent
import java.lang.ref.WeakReference

// Mediation Manager controller of bidding, load waterfall, etc.
internal open class MediationController(val adType: AdType, val parent: MediationManagerImpl, waterfallData: IntArray, size: AdSize?) {

    val waterfallManager: WaterfallManager
    val biddingManager: BiddingManager

    // Initialization
    // 1. Prepare Networks for Bidding and Waterfall
    // 2. Init Bidding with Networks
    // 3. Index(sort) Waterfall Networks and Init Waterfall
    init {
        // The values in waterfallData are indices into the cached providers. Out-of-range or null
        // entries are skipped. When the settings are not actual, both lists stay empty, which
        // sends the first startLoad into the pending state.
        val cachedData = parent.settingsData.providers
        val biddingList = ArrayList<BiddingUnit>()
        if (parent.settingsData.actual) {
            waterfallData.forEach {
                if (it < cachedData.size) {
                    val data = cachedData[it]
                    // Each network gets at most one bidding unit. initBidding may return null, in
                    // which case no unit is added, or throw NotImplementedError, which is only
                    // logged.
                    if (data != null && !biddingList.containsNetwork(data.net)) {
                        val adapter = AdapterRegistry.findAdapter(data.net)
                        if (adapter != null) {
                            try {
                                adapter.initBidding(adType.toFlag(), data, size)?.let {
                                    biddingList.add(it)
                                }
                            } catch (ignored: NotImplementedError) {
                                logDebug("[${data.net}] Bidding not implemented")
                            } catch (t: Throwable) {
                                "${adType.name}\t[${data.net}] $t".printE()
                            }
                        }
                    }
                }
            }
        }
        biddingManager = BiddingManager(adType, this, biddingList)
        logDebug("Init Bidding ${biddingList.size} networks")


        // Both bounds start at 0, so maxLvl is never below 0 and minLvl never above 0. For
        // example, levels 3 and 5 give maxLvl 5 and minLvl 0.
        var maxLvl = 0
        var minLvl = 0
        val wfList = ArrayList<MediationInfoData>()
        var lastNet: String? = null

        if (parent.settingsData.actual) {
            waterfallData.forEach {
                try {
                    if (it <= cachedData.lastIndex) {
                        val data = cachedData[it]
                        if (data != null && AdapterRegistry.findAdapter(data.net) != null) {
                            // A run of the same network keeps only the newer entry, raised to the
                            // run's higher level: A at level 5 followed by A at level 2 leaves the
                            // second A with level 5, written into that shared data object. lastNet
                            // changes only when an entry is added, so A, then bidding-only B, then
                            // A still collapses the two A entries. wfList.last() is reached only
                            // after an add has set lastNet.
                            if (lastNet == data.net && data.net != "PSVTarget" && data.net != "SuperAwesome") {
                                // if the current network is the same as the last
                                // then the current item is replaced with the last found one.
                                val lastData = wfList.last()
                                logDebug("Skipping a repetition of the same net in a row in a waterfall: ${lastData.identifier}")
                                // replace the last waterfall item with the new one
                                wfList[wfList.lastIndex] = data
                                // update LVL of waterfall item to the highest in one net
                                if (lastData.lvl > data.lvl) {
                                    data.lvl = lastData.lvl
                                }
                            } else if (!biddingList.containsNetwork(data.net)) {
                                // If the net has already been added to one of the Bidding items, it is skipped
                                maxLvl = maxLvl.coerceAtLeast(data.lvl)
                                minLvl = minLvl.coerceAtMost(data.lvl)
                                wfList.add(data)
                                lastNet = data.net
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // A failure on one entry skips just that entry; the remaining indices are
                    // still processed.
                    t.printCatched()
                }
            }
        }
        waterfallManager = WaterfallManager(adType, this, wfList, maxLvl, minLvl)
        logDebug("Init Waterfall ${wfList.size} networks")
    }


    fun notifyAdStatus(agent: AdStatusHandler) {
        parent.notifyAdStatus(agent)
    }

    /**
     * Called on the manager that replaces another one. It starts loading when the old manager was
     * pending or the loading mode is automatic.
     */
    open fun onPreviousManagerChanged(manager: MediationController) {
        // 5 - pending state, 5 - manual loading mode
        if (manager.state == 5 || settings.loadingMode != LoadingManagerMode.Manual) {
            startLoad()
        }
    }


    // Configuration
    val settings: AdsSettingsImpl
        get() = parent.settings


    // Loading
    private var loadStatus = 0

    /**
     * 0 idle, 1 waterfall running first, 2 bidding request, 3 waterfall after bidding with the
     * winner's price as floor, 4 bid won and waiting for onBidLoaded or onBidWaterfall, 5 pending
     * with nothing to load.
     */
    private var state = 0

    var contextRef = WeakReference<Context>(null)
        private set

    private var loadJob: CASJob? = null


    /**
     * Linear scan by network name, used to keep bidding networks unique and out of the waterfall.
     */
    private fun ArrayList<BiddingUnit>.containsNetwork(net: String): Boolean {
        forEach {
            if (it.network == net) return true
        }
        return false
    }

    /**
     * Any scheduled retry is cancelled first, so at most one is pending. When the manager is
     * disabled, a failure event is sent on every call, whatever loadStatus is. In idle with both
     * lists empty, the state moves to 5, and onLoadFailed schedules the retry that comes back to
     * branch 5.
     */
    fun startLoad() {
        loadJob?.cancel()
        loadJob = null
        if (!parent.isEnabled(adType)) {
            val failMessage = "Manager is disabled"
            logWarning("Request was rejected due to a disabled manager.")
            loadStatus = 2
            // Notify prev failed
            parent.onAdLoadEvent.invokeEvent {
                try {
                    onAdFailedToLoad(adType, failMessage)
                } catch (t: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", t)
                }
            }
            return
        }
        loadStatus = 0
        when (state) {
            // Idle
            0 -> {
                if (waterfallManager.getNetData().isEmpty() && biddingManager.bidItems.isEmpty()) {
                    state = 5
                    logDebug("The request is pending until the initialization is complete.")
                    onLoadFailed("No Fill")
                    return
                }
                startBiddingOrWaterfall()
            }
            // Pending
            5 -> {
                onLoadFailed("No Fill")
            }
            else -> logWarning("Request Ad called but current state is $state")
        }
    }

    /**
     * Runs the waterfall while it has another level. Otherwise it requests bids, using the cached
     * waterfall agent's cpm as the floor, or 0.0 when nothing is cached.
     */
    fun startBiddingOrWaterfall() {
        if (waterfallManager.hasNextLevel()) {
            state = 1
            waterfallManager.start()
        } else {
            state = 2
            biddingManager.startRequest(waterfallManager.getCachedAgent()?.cpm ?: 0.0)
        }
    }

    open fun autoLoad() {
        if (settings.loadingMode != LoadingManagerMode.Manual) {
            startLoad()
        }
    }

    /**
     * Second waterfall pass, floored at the bidding winner's price.
     */
    fun startWaterfall() {
        waterfallManager.setFloor(biddingManager.winnerCpm)
        state = 3
        waterfallManager.start()
    }

    /**
     * A negative bid cpm means no bid, and -5.0 stands for no cached waterfall agent; ties go to
     * bidding. With a bid of 1.2 against waterfall 1.5, bidding loses, state returns to 0 and
     * notifyLoaded runs. With a bid of 2.0 against 1.0, bidding wins and reports 1.0 + 1.0 × 0.1 =
     * 1.1. With a bid of 2.0 and no waterfall agent, it reports getNextCpm(2.0).
     */
    fun resolveBidding() {
        val biddingCPM = biddingManager.winnerCpm
        val waterfallAgent = waterfallManager.getCachedAgent()
        val waterfallCPM = waterfallAgent?.cpm ?: -5.0
        if (biddingCPM < 0.0 || biddingCPM < waterfallCPM) {
            biddingManager.sendLossWaterfall(waterfallCPM)
            state = 0
            if (waterfallAgent != null) {
                logDebug("Bidding Loss with price: $biddingCPM waterfall: $waterfallCPM")
                notifyLoaded()
            } else {
                logDebug("Bidding and Waterfall No Fill")
                onLoadFailed("No Fill")
            }
        } else {
            logDebug("Bidding wins with price $biddingCPM waterfall: $waterfallCPM")
            state = 4
            biddingManager.sendWinWaterfall(if (waterfallCPM < 0.0) {
                // No Fill in Waterfall
                waterfallManager.getNextCpm(biddingCPM)
            } else {
                waterfallCPM + (biddingCPM - waterfallCPM) * 0.1
            })
        }
    }

    /**
     * Both callbacks end the state-4 wait before continuing.
     */
    fun onBidLoaded() {
        if (state == 4) {
            state = 0
        }
        notifyLoaded()
    }

    fun onBidWaterfall() {
        if (state == 4) {
            state = 0
        }
        startWaterfall()
    }

    /**
     * The loaded event fires once per cycle; further loads while loadStatus is 1 stay silent.
     */
    open fun notifyLoaded() {
        loadJob?.cancel()
        loadJob = null
        if (loadStatus != 1) {
            loadStatus = 1
            parent.onAdLoadEvent.invokeEvent {
                try {
                    onAdLoaded(adType)
                } catch (t: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", t)
                }
            }
        }
    }

    /**
     * If last-page content exists, a failure is reported as loaded, because that ad can still be
     * shown. Otherwise the failure event fires only while loadStatus is 0.
     */
    open fun onLoadFailed(error: String) {
        if (parent.lastPageAdContent == null) {
            if (loadStatus == 0) {
                loadStatus = 2
                parent.onAdLoadEvent.invokeEvent {
                    try {
                        onAdFailedToLoad(adType, error)
                    } catch (t: Throwable) {
                        Log.e("CAS", "Catched SafeEvent", t)
                    }
                }
            }
        } else if (loadStatus != 1) {
            loadStatus = 1
            parent.onAdLoadEvent.invokeEvent {
                try {
                    onAdLoaded(adType)
                } catch (t: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", t)
                }
            }
        }
        // time to repeat the auto load request
        if (settings.loadingMode != LoadingManagerMode.Manual) {
            loadJob?.cancel()
            // The runnable holds the controller weakly, so a pending retry does not keep it alive.
            loadJob = CASHandler.post(SettingsLoader.timeout, WeakLoadRunnable(WeakReference(this)))
        }
    }

    /**
     * The bid winner is considered only while idle, and only if no waterfall agent is cached or
     * that agent is cheaper. For example, waterfall at 0.8 and a winner at 1.0 give the bid agent.
     * If takeAgent returns null, the waterfall agent is used instead; only remove frees it from
     * the waterfall.
     */
    fun getNextAgent(remove: Boolean): MediationAgent? {
        var agent = waterfallManager.getCachedAgent()
        if (state == 0) {
            val winnerCpm = biddingManager.winnerCpm
            if (agent === null || agent.cpm < winnerCpm) {
                biddingManager.takeAgent()?.let { return it }
            }
        }
        if (agent != null) {
            if (remove) waterfallManager.tryFreeAgent(agent)
        } else agent = null
        return agent
    }

    /**
     * Returns an empty string when showing is allowed, or otherwise the first reason found.
     * Last-page content counts as something to show. A rewarded ad with the interstitial fallback
     * enabled returns the interstitial manager's reason instead.
     */
    fun getShowBlockReason(checkLoaded: Boolean, useInterstitialTimer: Boolean): String {
        // 1. Manager is disabled
        if (!parent.isEnabled(adType)) return "Manager is disabled!"
        // 2. No cached ad. The bid winner counts only while idle, where getNextAgent hands it on.
        val item = biddingManager.winner
        val bidAgent = item?.agent
        if (parent.lastPageAdContent == null && (state != 0 || item === null || bidAgent === null || !bidAgent.isAdCached)
            && waterfallManager.getCachedAgent() === null
        ) {
            if (adType == AdType.Rewarded && settings.allowInterstitialAdsWhenVideoCostAreLower) {
                val interstitialManager = parent.getMediation(AdType.Interstitial)
                return interstitialManager?.getShowBlockReason(true, false) ?: "Inter not initialized"
            }
            // No Fill
            return "Ad not cached"
        }
        // 3. Need use Load before Show
        if (checkLoaded && loadStatus == 3 && settings.loadingMode == LoadingManagerMode.Manual) {
            return "Before showing, you need to load ads. Else you can use one of the automatic cache mode."
        }
        // 4. Limit By interstitial Interval
        if (useInterstitialTimer && adType == AdType.Interstitial) {
            val interval = settings.interstitialInterval
            // The interval is in seconds. For example, an interval of 30 with the last request at
            // 100000 ms gives 130000; at 120000 ms the show is still blocked.
            if (interval > 0 && interval * 1000L + SettingsLoader.lastRequestTime.get() > System.currentTimeMillis()) {
                return "The interval between impressions Ad has not yet passed."
            }
        }
        return ""
    }

    @WorkerThread
    fun show(activity: Activity?, callback: AdCallback?, forceProgress: Boolean) {
        activity?.let { contextRef = WeakReference<Context>(it) }
        val controller = AdShowController(this, callback)
        if (AdShowController.isShowing) {
            controller.fail("Ad already displayed.")
            return
        }
        if (ServiceContext.isInBackground()) {
            controller.fail("Application paused")
            return
        }
        // Check can Show
        val showBlockReason = getShowBlockReason(false, forceProgress)
        if (showBlockReason.isNotEmpty()) {
            controller.fail(showBlockReason)
            return
        }
        // Passing false leaves the waterfall agent cached while AdShowController shows it.
        getNextAgent(false)?.let {
            controller.show(it)
            return
        }
        // Try Show alternative Ad if available and be used
        if (adType == AdType.Rewarded && settings.allowInterstitialAdsWhenVideoCostAreLower) {
            val intAdType = AdType.Interstitial
            if (parent.isEnabled(intAdType)) {
                parent.getMediation(intAdType)?.let {
                    it.show(activity, callback, true)
                    return
                }
            }
        }
        // Use Last page Ad
        parent.lastPageAdContent?.let {
            controller.show(LastPageAgent(it, waterfallManager))
            return
        }
        // No Fill. Show Failed
        if (!AdShowController.isShowing) {
            // Trying to show Ad, but did not manage
            logDebug("Show Failed. No Fill")
            waterfallManager.logAnalytics()
            controller.fail("No Fill")
        }
    }

    /**
     * In automatic mode, a "Ads are loading" failure is sent when nothing is cached, and then a
     * new load starts.
     */
    fun requestLoadAgain() {
        // In manual mode nothing is loaded automatically after an impression. Status 3 makes
        // the next show check ask for a new Load call.
        if (settings.loadingMode == LoadingManagerMode.Manual) {
            // Time to load again
            loadStatus = 3
            parent.onAdLoadEvent.invokeEvent {
                try {
                    onAdFailedToLoad(adType, "Impression done. Please use Load Ad again.")
                } catch (t: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", t)
                }
            }
            return
        }
        // Check if cached ad exists
        val bidItem = biddingManager.winner
        if (bidItem?.agent === null && parent.lastPageAdContent == null
            && waterfallManager.getCachedAgent() === null
        ) {
            // Loading is not done, but before showing the previous ad need to start the load
            loadStatus = 2
            parent.onAdLoadEvent.invokeEvent {
                try {
                    onAdFailedToLoad(adType, "Ads are loading")
                } catch (t: Throwable) {
                    Log.e("CAS", "Catched SafeEvent", t)
                }
            }
        }
        // Start load for next Ad
        startLoad()
    }


    /**
     * Once the controller has been collected, the retry does nothing.
     */
    private class WeakLoadRunnable(private val reference: WeakReference<MediationController>) : Runnable {
        override fun run() {
            reference.get()?.startLoad()
        }
    }


    // Information
    fun logDebug(message: String) {
        ("$typeName $message").printIfDebug()
    }

    /**
     * Warnings always go to the Android log, unlike logDebug, which goes through printIfDebug.
     */
    fun logWarning(message: String) {
        Log.w("CAS", "$typeName $message")
    }

    open val typeName: String
        // Gets name for debugging and logs
        get() = adType.name

}
