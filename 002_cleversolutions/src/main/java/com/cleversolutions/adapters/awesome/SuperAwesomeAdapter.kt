/*
 * Bridges the mediation framework to the SuperAwesome SDK for banner, interstitial and rewarded
 * video ads. initMain registers the adapter as the SDK's shared interstitial and video listener,
 * so fullscreen events only arrive after it runs. Each fullscreen agent is stored by placement id.
 * onEvent reposts every SDK callback through CASHandler and forwards it to the agent in agents and
 * to any earlier agent kept in secondaryAgents for that id. Banner agents listen to their own
 * SABannerAd instead, and a loaded banner only starts playing on the next resume.
 */
package com.cleversolutions.adapters.awesome

import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

class SuperAwesomeAdapter : MediationAdapter("SuperAwesome"), SAInterface {

    /**
     * Holds the most recently created fullscreen agent for each placement id; onEvent checks it
     * first.
     */
    private val agents = LinkedHashMap<Int, FullscreenAgent>()
    /**
     * Holds the agent pushed out of agents when another agent is created for the same placement.
     * Only one earlier agent is kept per id: on a third registration agent two moves here, and
     * agent one stops getting events.
     */
    private val secondaryAgents = LinkedHashMap<Int, FullscreenAgent>()

    override fun getVersionAndVerify(): String {
        // Reads the version by reflection, making getVersion accessible first. invoke(null) calls
        // it as a static method, and the cast throws if the result is not a non-null String.
        val method = SAVersion::class.java.getDeclaredMethod("getVersion")
        method.isAccessible = true
        return method.invoke(null) as String
    }

    override fun getRequiredVersion() = ""

    override fun initMain() {
        val context = contextService.application
        // Registering this adapter as the shared interstitial and video listener is what routes
        // every fullscreen callback into onEvent.
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        AwesomeAds.init(context, settings.debugMode)
        SAVideoAd.enableSmallClickButton()
        SAVideoAd.enableCloseButton()
        onInitializeDelayed()
    }

    override fun initBanner(
        info: MediationInfo,
        size: AdSize
    ): MediationBannerAgent {
        // Picks the banner format by height, with a default placement id in each branch. For
        // example, height 250 takes the first branch, 90 the second and 50 the third; 49 or less
        // throws NotImplementedError.
        return when {
            size.height > 249 -> BannerAgent(info.getInt("banner_mpu", 30472))
            size.height > 89 -> BannerAgent(info.getInt("banner_tablet", 30475))
            size.height > 49 -> BannerAgent(info.getInt("banner_Id", 30471))
            else -> throw NotImplementedError()
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val isVideo: Boolean
        val placement: Int
        // Demo mode switches interstitials to test mode and uses a fixed non-video placement.
        // Otherwise the placement and format come from the settings JSON.
        if (info.isDemo) {
            SAInterstitialAd.enableTestMode()
            placement = 30473
            isVideo = false
        } else {
            val json = info.readSettings()
            placement = json.optInt("inter_Id")
            // optInt gives 0 for a missing or non-numeric key, so an absent, zero or negative
            // inter_Id throws.
            if (placement < 1) throw Error("Empty ID")
            // Any positive isInterVideo value routes this agent through SAVideoAd instead of
            // SAInterstitialAd.
            isVideo = json.optInt("isInterVideo") > 0
        }

        val agent = FullscreenAgent(placement, isVideo, false)
        // One agent per placement; a second agent for the same placement takes the map slot and
        // the earlier one moves to secondaryAgents, so both still get events.
        agents.put(placement, agent)?.let { secondaryAgents[placement] = it }
        return agent
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        if (info.isDemo) {
            SAVideoAd.enableTestMode()
        }
        // Rewarded agents are always video with reward set, and they fall back to a default
        // placement when reward_Id is absent. The test mode call is a static SAVideoAd setting, so
        // it also affects other video agents.
        val placement: Int = info.getInt("reward_Id", 30479)
        val agent = FullscreenAgent(placement, true, true)
        agents.put(placement, agent)?.let { secondaryAgents[placement] = it }
        return agent
    }

    override fun onEvent(placementId: Int, event: SAEvent?) {
        // SDK callbacks are reposted through CASHandler before the maps and agent state are
        // touched. An id with no registered agent is simply ignored.
        CASHandler.post {
            agents[placementId]?.handleEvent(event)
            secondaryAgents[placementId]?.handleEvent(event)
        }
    }

    /**
     * Owns one SABannerAd per request and receives that banner's events directly, filtered by its
     * own placement id.
     */
    private class BannerAgent(private val placementId: Int) : MediationBannerAgent(), SAInterface {

        private var bannerAd: SABannerAd? = null

        override fun getVersionInfo() = SAVersion.getSDKVersion(null)

        override fun requestAd() {
            val banner = SABannerAd(findActivity())
            banner.id = SAUtils.randomNumberBetween(1_000_000, 1_500_000)
            banner.setListener(this)
            if (isDemo) banner.setTestMode(true)
            banner.setColorTransparent()
            banner.layoutParams = createLayoutParams()
            banner.load(placementId)
            bannerAd = banner
            // Loading and playing are split: play waits until the next resume sees this flag.
            pendingPlay = true
            super.requestAd()
        }

        /**
         * The elvis binds before &&, so with no banner the readiness check yields false rather
         * than null.
         */
        override fun isAdReady() = super.isAdReady() && bannerAd?.hasAdAvailable() ?: false

        private var pendingPlay = false

        override fun getView(): View? {
            return bannerAd
        }

        /**
         * Plays at most once per request: the flag is cleared before play, so later resumes do
         * nothing until requestAd sets it again.
         */
        override fun resume() {
            super.resume()
            if (pendingPlay) {
                pendingPlay = false
                bannerAd?.play(findActivity())
            }
        }

        override fun disposeAd() {
            super.disposeAd()
            // The banner is handed to destroyMainThread, and onDestroyMainThread closes any
            // SABannerAd it receives. Clearing the field makes isAdReady false and getView null
            // afterwards.
            destroyMainThread(bannerAd)
            bannerAd = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is SABannerAd) target.close()
        }

        /**
         * A failed load drops the current banner before reporting, so the next requestAd builds a
         * fresh SABannerAd.
         */
        override fun onAdFailedToLoad(message: String?, delay: Float) {
            destroyMainThread(bannerAd)
            bannerAd = null
            super.onAdFailedToLoad(message, delay)
        }

        /**
         * Events for other placement ids are ignored. Unlike the fullscreen agent, adFailedToShow
         * counts as a load failure here.
         */
        override fun onEvent(placementId: Int, event: SAEvent?) {
            if (this.placementId == placementId) {
                when (event) {
                    SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> onAdLoaded()
                    SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                    SAEvent.adFailedToLoad, SAEvent.adFailedToShow -> onAdFailedToLoad("Load failed")
                    SAEvent.adClicked -> onAdClicked()
                    else -> log("Unknown event: $event")
                }
            }
        }
    }

    /**
     * isVideo selects SAVideoAd or SAInterstitialAd for loading, readiness and play. reward also
     * enables completion callbacks and the close warning.
     */
    private class FullscreenAgent(
        private val placementId: Int,
        private val isVideo: Boolean,
        private val reward: Boolean
    ) : MediationAgent() {

        /**
         * Set by showAd and cleared on close or show failure. While it is false, shown, click,
         * end, show-failure and close events are dropped.
         */
        private var isShowing = false

        override fun requestAd() {
            requestMainThread()
        }

        /**
         * If the SDK already holds an ad for this placement, loading is reported at once instead
         * of loading again.
         */
        override fun onRequestMainThread() {
            if (isAdReadyMainThread()) {
                onAdLoaded()
            } else {
                val activity = findActivity()
                if (isVideo) SAVideoAd.load(placementId, activity)
                else SAInterstitialAd.load(placementId, activity)
            }
        }

        override fun isAdReady() = super.isAdReady() && checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean {
            return if (isVideo) SAVideoAd.hasAdAvailable(placementId)
            else SAInterstitialAd.hasAdAvailable(placementId)
        }

        override fun showAd() {
            // Show result arrives later through onEvent
            isShowing = true
            if (isVideo) {
                // For rewarded agents, closing shows a warning first. The setting is static on
                // SAVideoAd, so it is set again on every show.
                SAVideoAd.setCloseButtonWarning(reward)
                SAVideoAd.play(placementId, findActivity())
            } else SAInterstitialAd.play(placementId, findActivity())
        }

        override fun getVersionInfo() = SAVersion.getSDKVersion(null)

        override fun isShowWithoutNetwork() = false

        /**
         * Load events are always applied; show events only while isShowing. For example, adEnded
         * during a display calls onAdCompleted on a rewarded agent but is ignored on an
         * interstitial one. adFailedToShow and adClosed reset isShowing, so each display ends only
         * once.
         */
        fun handleEvent(event: SAEvent?) {
            when (event) {
                SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> onAdLoaded()
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adShown -> if (isShowing) onAdShown()
                SAEvent.adClicked -> if (isShowing) onAdClicked()
                SAEvent.adEnded -> if (isShowing && reward) onAdCompleted()
                SAEvent.adFailedToShow -> if (isShowing) {
                    isShowing = false
                    showFailed("Internal")
                }
                SAEvent.adClosed -> if (isShowing) {
                    isShowing = false
                    onAdClosed()
                }
                else -> {
                }
            }
        }
    }
}
