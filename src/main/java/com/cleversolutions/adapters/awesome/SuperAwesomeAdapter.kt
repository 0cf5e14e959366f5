/*
 * Connects the SuperAwesome SDK to the mediation layer for banner, interstitial and rewarded ads.
 * Each banner agent owns its own SABannerAd and ignores listener events whose placement id is not
 * its own. Interstitial and rewarded loads go through static SDK calls that report to one shared
 * listener, the adapter. The adapter posts each event to CASHandler and routes it to the
 * FullscreenAgent stored under that placement id in fullscreenAgents. Banner playback waits for
 * the next resume after a request, and fullscreen show events count only after showAd has been
 * called on that agent.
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

    override fun getVersionAndVerify(): String {
        // Reads the version through reflection on the declared getVersion method and makes it
        // accessible before invoking it statically with a null receiver.
        val method = SAVersion::class.java.getDeclaredMethod("getVersion")
        method.isAccessible = true
        return method.invoke(null) as String
    }

    override fun getRequiredVersion() = "8.1.3"

    override fun initMain() {
        val application = contextService.application
        // Both static listeners are set before the SDK starts, so fullscreen events reach onEvent
        // from the first load onward.
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        AwesomeAds.init(application, settings.debugMode)
        SAVideoAd.enableSmallClickButton()
        SAVideoAd.enableCloseButton()
        onInitializeDelayed()
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // The first threshold the height passes decides the key, for example height 250 reads
        // "banner_mpu", 90 reads "banner_tablet" and 50 reads "banner_Id". A height of 49 or less
        // throws NotImplementedError.
        val placementId = when {
            size.height > 249 -> info.getInt("banner_mpu", 30472, null)
            size.height > 89 -> info.getInt("banner_tablet", 30475, null)
            size.height > 49 -> info.getInt("banner_Id", 30471, null)
            else -> throw NotImplementedError()
        }
        return BannerAgent(placementId)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Both branches assign video, which lets it be a val that is set only inside the when.
        val video: Boolean
        val placementId = when (info.isDemo) {
            true -> {
                SAInterstitialAd.enableTestMode()
                video = false
                30473
            }
            false -> {
                val config = info.readSettings()
                val id = config.optInt("inter_Id")
                // optInt returns 0 for a missing key, so a missing, zero or negative inter_Id
                // throws.
                if (id < 1) throw Error("Empty ID")
                video = config.optInt("isInterVideo") > 0
                id
            }
        }
        val agent = FullscreenAgent(placementId, video, false)
        // Events are found by placement id, so a later agent with the same id replaces the earlier
        // one and takes over its events.
        fullscreenAgents[placementId] = agent
        return agent
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        if (info.isDemo) {
            SAVideoAd.enableTestMode()
        }
        // Rewarded ads always take the video path and always grant the reward.
        val placementId = info.getInt("reward_Id", 30479, 0)
        val agent = FullscreenAgent(placementId,
                video = true, rewardable = true)
        fullscreenAgents[placementId] = agent
        return agent
    }

    private class BannerAgent(private val placementId: Int) : MediationBannerAgent() {

        /**
         * Set by requestAd and cleared by the first resume that follows, so play runs only once
         * for each request.
         */
        private var playPending = false
        var bannerAd: SABannerAd? = null

        override val view: View?
            get() = bannerAd

        override val versionInfo: String
            get() = SAVersion.getSDKVersion(null)

        override fun requestAd() {
            val banner = SABannerAd(findActivity()).apply {
                // Gives the banner view a random id between 1000000 and 1500000.
                id = SAUtils.randomNumberBetween(1000000, 1500000)
                setListener(onEvent)
                if (isDemo) setTestMode(true)
                setColorTransparent()
                layoutParams = createLayoutParams()
                load(placementId)
            }
            bannerAd = banner
            // Playback starts on the next resume
            playPending = true
            super.requestAd()
        }

        /**
         * Readiness needs both the base agent state and a banner that reports an available ad.
         */
        override fun isAdReady(): Boolean = super.isAdReady() && bannerAd?.hasAdAvailable() == true

        override fun resume() {
            super.resume()
            if (playPending) {
                playPending = false
                bannerAd?.play(findActivity())
            }
        }

        override fun disposeAd() {
            super.disposeAd()
            // Dropping the reference right after handing the banner to destroyMainThread means
            // view returns null and isAdReady returns false from then on.
            destroyMainThread(bannerAd)
            bannerAd = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? SABannerAd)?.close()
        }

        override fun onAdFailedToLoad(message: String?, delay: Float) {
            // The failed banner is released before the base failure handling runs.
            destroyMainThread(bannerAd)
            bannerAd = null
            super.onAdFailedToLoad(message, delay)
        }

        private val onEvent = SAInterface { placementId, event ->
            if (this.placementId != placementId) return@SAInterface // Skip events of other placements
            when (event) {
                SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> onAdLoaded()
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                // For banners, a failure to show is reported the same way as a failure to load.
                SAEvent.adFailedToLoad, SAEvent.adFailedToShow -> onAdFailedToLoad("Load failed")
                SAEvent.adClicked -> onAdClicked()
                else -> log("Unknown event: $event")
            }
        }
    }

    override fun onEvent(placementId: Int, event: SAEvent?) {
        // Events go through CASHandler before any agent callback runs. An id with no registered
        // agent is ignored.
        CASHandler.post {
            fullscreenAgents[placementId]?.handleEvent(event)
            otherAgents[placementId]?.handleEvent(event)
        }
    }

    private val fullscreenAgents = LinkedHashMap<Int, FullscreenAgent>()
    private val otherAgents = LinkedHashMap<Int, FullscreenAgent>()

    private class FullscreenAgent(
    private val placementId: Int,
    private val video: Boolean,
    private val rewardable: Boolean
) : MediationAgent() {

        // Show events such as shown, clicked, ended, closed and failed to show are ignored until
        // showAd sets this flag. Close and show failure clear it, so any later show events are
        // dropped.
        private var showRequested = false

        override fun requestAd() {
            requestMainThread()
        }

        override fun onRequestMainThread() {
            // When the SDK already holds an ad for this placement, loading is reported as done
            // without a new load call.
            if (isAdReadyMainThread()) {
                onAdLoaded()
                return
            }
            if (video) {
                SAVideoAd.load(placementId, findActivity())
            } else {
                SAInterstitialAd.load(placementId, findActivity())
            }
        }

        override fun isAdReady(): Boolean = super.isAdReady() && checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean {
            return if (video) SAVideoAd.hasAdAvailable(placementId)
            else SAInterstitialAd.hasAdAvailable(placementId)
        }

        override fun showAd() {
            showRequested = true
            if (video) {
                // The close-button warning is enabled only for rewardable video.
                SAVideoAd.setCloseButtonWarning(rewardable)
                SAVideoAd.play(placementId, findActivity())
            } else {
                SAInterstitialAd.play(placementId, findActivity())
            }
        }

        override val versionInfo: String
            get() = SAVersion.getSDKVersion(null)

        fun handleEvent(event: SAEvent?) {
            when (event) {
                SAEvent.adAlreadyLoaded, SAEvent.adLoaded -> onAdLoaded()
                SAEvent.adEmpty -> onAdFailedToLoad("No Fill")
                SAEvent.adFailedToLoad -> onAdFailedToLoad("Load failed")
                SAEvent.adShown -> if (showRequested) onAdShown()
                SAEvent.adClicked -> if (showRequested) onAdClicked()
                // The reward fires only when playback ends on a rewardable agent that was asked to
                // show.
                SAEvent.adEnded -> if (showRequested && rewardable) onAdCompleted()
                SAEvent.adFailedToShow -> if (showRequested) {
                    showRequested = false
                    showFailed("Internal")
                }
                SAEvent.adClosed -> if (showRequested) {
                    showRequested = false
                    onAdClosed()
                }
                else -> {}
            }
        }
    }
}
