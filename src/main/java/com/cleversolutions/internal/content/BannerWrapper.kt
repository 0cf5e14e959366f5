package com.cleversolutions.internal.content

import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.BannerViewImpl
import com.cleversolutions.internal.mediation.BannerMediationManager

/**
 * A loaded banner agent placed in a banner container: attaches the agent's view, reports its
 * impression once and frees the agent when disposed.
 */
internal class BannerWrapper(
    val agent: MediationBannerAgent,
    manager: BannerMediationManager,
    callback: AdCallback?
) : AdBaseController(manager, callback) {

    /**
     * Fires the Shown event once per wrapper, however often the banner is shown again.
     */
    private var impressed = false

    /** The SDK refreshes this ad on a timer. */
    val isAutoRefresh: Boolean
        get() = agent.refreshable

    /** The network reloads the ad on its own, without the SDK's refresh timer. */
    val loadWithAutoRefresh: Boolean
        get() = !agent.refreshable

    fun setListener(listener: AdCallback?) {
        // Only later events use the new listener. Tasks that are already dispatched keep the old
        // one.
        callback = listener
    }

    /** The container hears of the agent's later loads and failures while it holds the ad. */
    fun setBannerContainer(container: BannerViewImpl) {
        agent.loadListener = container
        agent.log("Attached to container ${container.id}", true)
    }

    /**
     * The network holds the ad on screen, e.g. while it is expanded: refresh waits.
     */
    fun isAdVisible(): Boolean = agent.refreshPaused.get()

    /**
     * Puts the agent's view into [container]; false when the agent has no view.
     */
    fun onShown(container: BannerViewImpl): Boolean {
        if (isInvalid) return false
        val view = agent.view ?: return false
        // Showing again in the same container skips the view moves. A view still held by another
        // parent is detached first, because a view can have only one parent.
        if (view.parent !== container) {
            (view.parent as? ViewGroup)?.removeView(view)
            // The container holds only this banner's view.
            container.removeAllViews()
            container.addView(view, agent.createLayoutParams())
        }
        agent.resume()
        if (!impressed) {
            impressed = true
            onAdShown(agent)
        }
        return true
    }

    fun onHidden(container: BannerViewImpl) {
        // Pauses only while the view is in this container, so hiding a container the ad has left
        // does not pause it.
        if (agent.view?.parent === container) agent.pause()
    }

    fun trackResume() = trackEvent("Resume", agent.identifier)

    fun destroy(reason: String) {
        agent.log("Destroy: $reason", true)
        dispose()
    }

    fun dispose() {
        // A second dispose returns at once.
        if (isInvalid) return
        isInvalid = true
        callback = null
        agent.contentListener = null
        agent.loadListener = null
        agent.detachView()
        // The ad is freed in a posted task, after the listeners are cleared and the view is
        // detached.
        CASHandler.post { agent.safeDisposeAd() }
    }

    override fun onShowFailed(agent: MediationAgent, error: String, delay: Long) {
        // Banner show failures are only logged, with no retry and no app callback.
        agent.warning("Show failed: $error")
    }

    override fun onRewarded(agent: MediationAgent) {}

    override fun onClosed(agent: MediationAgent) {}
}
