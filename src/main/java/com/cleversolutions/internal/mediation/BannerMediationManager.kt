/*
 * Manages banner loading for one ad size by keeping a queue of weakly referenced banner containers
 * that are waiting for an ad. loadBanner shows a cached agent right away when there is one;
 * otherwise it queues the container and starts a load, or shows the last-page ad first. After a
 * load, notifyLoaded hands the new agent to the first living container in the queue that matches;
 * onLoadFailed tells every matching container it is empty, or gives it a last-page ad. showBanner
 * wraps the agent and posts the display through CASHandler.main; with postLoad set, a further load
 * starts afterwards while containers still wait.
 */
package com.cleversolutions.internal.mediation

import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.BannerViewImpl
import com.cleversolutions.internal.DebugLog.printCatched
import com.cleversolutions.internal.content.BannerWrapper
import com.cleversolutions.lastpagead.LastPageBannerAgent
import java.lang.ref.WeakReference
import java.util.LinkedList

internal class BannerMediationManager(type: AdType, parent: MediationManagerImpl, waterfallData: IntArray, val adSize: AdSize)
    : MediationController(type, parent, waterfallData, adSize) {

    /**
     * Weak references keep a destroyed container from being held here. Dead entries are pruned
     * lazily whenever loadBanner, showQueuedBySize, notifyLoaded or onLoadFailed walk the queue.
     */
    private val loadQueue = LinkedList<WeakReference<BannerViewImpl>>()


    /**
     * Performs the hand-off of a ready wrapper to its container. It is posted through
     * CASHandler.main by showBanner.
     */
    private class BannerShowRunnable(
        private val manager: BannerMediationManager,
        private val banner: BannerViewImpl,
        private val wrapper: BannerWrapper,
        private val postLoad: Boolean
    ): Runnable {

        private class PostLoadRunnable(private val showRunnable: BannerShowRunnable)
            : Runnable {
            override fun run() {
                // Starts another load so the containers that are still queued can get their own
                // ad.
                showRunnable.manager.startLoad()
            }
        }

        override fun run() {
            try {
                banner.onBannerReady(wrapper)
                // postLoad is true for the agent that notifyLoaded hands out and for the last-page
                // path in loadBanner. Both leave other containers possibly waiting, so a new load
                // is chained after this display.
                if (postLoad && manager.loadQueue.isNotEmpty()) {
                    CASHandler.post(PostLoadRunnable(this))
                }
            } catch (e: Throwable) {
                // If the container throws while taking the ad, it falls back to its own
                // loadNextAd.
                manager.logWarning("Show failed: $e")
                banner.loadNextAd()
            }
        }
    }

    private fun showBanner(
        agent: MediationBannerAgent,
        banner: BannerViewImpl,
        postLoad: Boolean
    ) {
        // An agent without a view cannot be displayed, so the container is sent straight to its
        // next load attempt.
        agent.view ?: run {
            agent.warning("Show failed: view is Null")
            banner.loadNextAd()
            return
        }
        // The wrapper becomes the agent's content listener before the display is posted, so agent
        // events reach it from the start.
        val wrapper = BannerWrapper(agent, this, null)
        agent.contentListener = wrapper
        CASHandler.main(BannerShowRunnable(this, banner, wrapper, postLoad))
    }

    /**
     * Adopts the containers still waiting in a replaced banner manager. Each one goes through
     * loadBanner, which returns early for a container whose size or manager does not match this
     * one. The old queue is then cleared, so both managers do not serve the same container.
     */
    override fun onPreviousManagerChanged(manager: MediationController) {
        if (manager !is BannerMediationManager) return
        // 1. Catch all active ad requests
        manager.loadQueue.forEach { bannerRef ->
            bannerRef.get()?.let { loadBanner(it) }
        }
        // 2. Clear Manager queue
        manager.loadQueue.clear()
    }


    /**
     * Removes every living queued container of the given size and posts a BannerQueueRunnable for
     * each, so it reloads. Dead references met on the way are dropped as well.
     */
    fun showQueuedBySize(size: AdSize) {
        val iterator = loadQueue.iterator()
        while (iterator.hasNext()) {
            val banner = iterator.next().get() ?: run {
                iterator.remove()
                continue
            }
            if (banner.size == size) {
                CASHandler.main(BannerQueueRunnable(banner))
                iterator.remove()
            }
        }
    }

    /**
     * Unlike the base version, this ignores the loading mode and loads only when some container is
     * actually waiting.
     */
    override fun autoLoad() {
        if (loadQueue.isNotEmpty()) {
            startLoad()
        }
    }

    @WorkerThread
    fun loadBanner(container: BannerViewImpl) {
        // 1. Check queue if not constraint for Container
        val iterator = loadQueue.iterator()
        // Drops dead entries and any earlier entry for this same container, so a container is
        // never queued twice.
        while (iterator.hasNext()) {
            val banner = iterator.next().get()
            if (banner == null || banner == container) iterator.remove()
        }
        // A size or manager mismatch returns without queueing, so this manager never serves that
        // container.
        if (container.size != adSize) {
            logWarning("Try load not match ad size")
            return
        }
        if (container.manager != parent) {
            logWarning("Try load not match mediation manager")
            return
        }
        // While banners are disabled, the container is still queued, so later load results can
        // reach it. It is told it is empty with error code 1.
        if (!parent.isEnabled(AdType.Banner)) {
            val failMessage = "Banner placement is disabled"
            logWarning("Load Banner Ad canceled. $failMessage.")
            loadQueue.add(WeakReference(container))
            container.onBannerEmpty(AdError(1, failMessage))
            return
        }
        // 2. Setup to Queue
        val agent = getNextAgent(true)
        if (agent != null) {
            try {
                showBanner(agent as MediationBannerAgent, container, false)
                return
            } catch (e: Throwable) {
                // A failed impression falls through to the queue path below instead of aborting.
                e.printCatched("Banner impression error")
            }
        }
        loadQueue.add(WeakReference(container))
        // The last-page ad is used only if the container has nothing to show yet. It passes
        // postLoad as true, and the container was just queued, so the real load starts after the
        // display instead of at the startLoad below.
        if (!container.isAdReady) {
            try {
                parent.lastPageAdContent?.let {
                    val context = container.context
                    showBanner(
                        LastPageBannerAgent(
                            context,
                            it,
                            waterfallManager,
                            container.size
                        ), container, true
                    )
                    return
                }
            } catch (e: Throwable) {
                e.printCatched("Banner LastPage impression error")
            }
        }
        startLoad()
    }

    /**
     * Polls the queue until it finds the first living container matching size and manager; only
     * that container gets the agent. For example, with a queue of [dead, A, B], the dead entry is
     * discarded, A is served, B stays queued, and postLoad starts a new load for B.
     */
    override fun notifyLoaded() {
        super.notifyLoaded()
        // 1. Handle all Queue items
        var bannerRef = loadQueue.poll()
        while (bannerRef != null) {
            // 2. Check Banner container still available and filter by size and manager
            val banner = bannerRef.get()
            if (banner != null && banner.size == adSize && banner.manager == parent) {
                // 3. Check load waterfall failed or Invalid ad loaded
                val agent = getNextAgent(true)
                if (agent !== null) {
                    showBanner(agent as MediationBannerAgent, banner, true)
                } else logWarning("Loaded invalid banner")
                return
            }
            // 4. Container destroyed or invalid, nothing do
            bannerRef = loadQueue.poll()
        }
        logDebug("Loaded but listener of Banner Container is not found")
    }

    /**
     * After the base class has handled events and the retry timer, each matching container is
     * notified. Those containers stay in the queue, so a retried load can still serve them; only
     * dead or mismatched entries are removed.
     */
    override fun onLoadFailed(error: String) {
        super.onLoadFailed(error)
        val lastPage = parent.lastPageAdContent
        val adError = AdError(3, error)
        // 1. Notify all Queue items
        val iterator = loadQueue.iterator()
        while (iterator.hasNext()) {
            // 2. Check Banner container still available and filter by size
            val banner = iterator.next().get()
            if (banner == null || banner.size != adSize || banner.manager != parent) {
                iterator.remove()
                continue
            }
            // Check is using Last Page Ad
            if (lastPage == null) {
                // 3. Notify Banner container failed
                banner.onBannerEmpty(adError)
            } else {
                val context = banner.context
                val agent = LastPageBannerAgent(
                    context, lastPage,
                    waterfallManager,
                    banner.size
                )
                showBanner(agent, banner, false)
            }
        }
    }

    /**
     * Puts the size into the log prefix, so each banner size is identifiable in logs.
     */
    override val typeName: String
        get() = "Banner$adSize"

    /** Reloads a waiting container after the manager's banner size changed to its size. */
    private class BannerQueueRunnable(private val banner: BannerViewImpl) : Runnable {
        override fun run() = banner.loadNextAd()
    }

}
