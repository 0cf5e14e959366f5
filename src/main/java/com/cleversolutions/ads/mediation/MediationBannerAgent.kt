package com.cleversolutions.ads.mediation

import android.graphics.Point
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.waterfall.WaterfallManager
import java.util.concurrent.atomic.AtomicBoolean

abstract class MediationBannerAgent(
    /**
     * Inform CAS SDK to start refresh timer after this ad shown.
     */
    var refreshable: Boolean
) : MediationAgent() {

    /**
     * Get view of the loaded Banner Ads.
     * Must return not-null value if MediationAgent.isAdCached is true.
     *
     * @return valid [View] or `null` if ad is not ready.
     */
    abstract val view: View?

    /**
     * Inform CAS SDK about required ad size for current network.
     * This property is valid after reading and detect proper banner size.
     * - 320x50 AdSize::BANNER
     * - 728x90 AdSize::LEADERBOARD
     * - 300x250 AdSize::MEDIUM_RECTANGLE
     *
     * Before detect Size property is AdSize.getDefault()
     */
    var size: AdSize = AdSize.getDefault()
    /**
     * Index into the size list last passed to findClosestSize; -1 means no size accepted yet, and
     * validateSize treats any value above -1 as already valid.
     */
    var loadedSizeIndex = -1

    /**
     * Atomic because the pause flag is set from outside while the refresh timer reads it on
     * another thread.
     */
    internal var refreshPaused = AtomicBoolean(false)
    internal var overpriced = false

    fun setRefreshTimerPause(paused: Boolean) {
        refreshPaused.set(paused)
    }

    /**
     * @suppress
     */
    override fun requestAd() {
    }

    /**
     * Inform CAS SDK when currently showed ad was hidden.
     * After this CAS can hide related UI components.
     */
    @MainThread
    open fun hideAd() {
        log("Hidden agent", true)
    }

    /**
     * Remove the banner view from its parent on the Main Thread.
     */
    fun detachView() {
        val adView = view
        if (adView != null && adView.parent != null) {
            CASHandler.main(AgentCallback(ACTION_DETACH_VIEW, adView))
        }
    }

    /**
     * Remove the [view] from its parent if the parent is a [ViewGroup].
     */
    fun detachView(view: View) {
        val parent = view.parent as? ViewGroup
        if (parent != null) {
            parent.removeView(view)
            log("View removed from parent", true)
        }
    }

    /**
     * Send agreement to pause current showed Ad.
     * Agent can ignore this, by default call HideAd().
     */
    @MainThread
    open fun pause() {
        hideAd()
    }

    /**
     * Called after pause Binder Activity and ready to show ad again.
     * Agent can ignore this, by default call ShowAd().
     */
    @MainThread
    open fun resume() {
        showAd()
    }

    /**
     * @suppress
     */
    override fun onAdShown() {
    }

    /**
     * @suppress
     */
    override fun onAdClosed() {
    }

    /**
     * @suppress
     */
    final override fun beginRequest() {
        // Captured before the base request starts so the flag reflects the manager's state for
        // this request; false when the manager is not a WaterfallManager.
        overpriced = (manager as? WaterfallManager)?.hasNextLevel() ?: false
        super.beginRequest()
    }

    /**
     * @suppress
     */
    @MainThread
    override fun showAd() {
    }

    /**
     * @suppress
     */
    @Deprecated(
        "For Banners use onAdFailedToLoad() instead.",
        ReplaceWith("this.onAdFailedToLoad(error)")
    )
    override fun showFailed(error: String) {
        onAdFailedToLoad(error)
    }

    /**
     * @suppress
     */
    @MainThread
    override fun onDestroyMainThread(target: Any) {
        if (target is View) {
            val parent = target.parent as? ViewGroup
            if (parent != null) {
                parent.removeView(target)
                log("View removed from parent on Destroy")
            }
        }
    }

    /**
     * @suppress
     */
    @get:WorkerThread
    override val isAdCached: Boolean
        get() = super.isAdCached && view != null

    /**
     * Called for each interval when refresh Banner Ads in Foreground.
     * Agent must return interval in seconds when ad may be refreshed,
     * otherwise return 0f to skip this Refresh Stage.
     * @suppress
     */
    @WorkerThread
    open fun onRefreshed(): Float {
        return 0f
    }

    @WorkerThread
    override fun disposeAd() {
        super.disposeAd()
    }

    /**
     * Create LayoutParams matching to detected size of current banner Ad.
     */
    fun createLayoutParams(): RelativeLayout.LayoutParams {
        val param = RelativeLayout.LayoutParams(
            size.widthPixels(context),
            size.heightPixels(context)
        )
        param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        return param
    }

    /**
     * Universal method for validate requested size matching
     * to loading size and auto apply it to loaded size index.
     * If there is no suitable size, the error will be passed, and the loading completed.
     * @return true if size valid.
     */
    @WorkerThread
    fun validateSize(): Boolean {
        // A size chosen earlier is kept; otherwise the standard sizes 320x50, 728x90 and 300x250
        // are matched in that order.
        if (loadedSizeIndex > -1) return true
        return findClosestSize(
            Point(320, 50),
            Point(728, 90),
            Point(300, 250),
        ) >= 0
    }

    /**
     * Search the most optimal size by area and update loaded size index if found.
     * @param list list of accepted ad size for current network, new loadings must be in this list.
     * @return the index of the found size in the transferred sizes, otherwise will return -1.
     */
    @WorkerThread
    fun findClosestSize(vararg list: Point): Int {
        var maxArea = 0
        var index = -1
        var closestIndex = -1
        var closestSize: Point? = null
        // Candidates larger than this requested size in either dimension are rejected.
        val width = size.width
        val height = size.height
        for (availableSize in list) {
            index++
            if (width < availableSize.x || height < availableSize.y) continue
            val area = availableSize.x * availableSize.y
            // Keeps the largest fitting area, and the later candidate wins a tie because of >=.
            // For a 728x250 request, 320x50 gives 16000, 728x90 gives 65520 and 300x250 gives
            // 75000, so index 2 is chosen.
            if (closestSize == null || area >= maxArea) {
                maxArea = area
                closestSize = availableSize
                closestIndex = index
            }
        }
        if (closestSize != null) {
            loadedSizeIndex = closestIndex
        } else onAdWrongSize()
        return closestIndex
    }

    /**
     * Send ONLY when ad SDK return ad sizing that not fit into requested AdSize.
     */
    fun onAdWrongSize() {
        CASHandler.selft(AgentCallback(ACTION_WRONG_SIZE))
    }

    /**
     * Deprecated API. Use Size property only.
     */
    @Deprecated("Use Size property only")
    var loadedSize: AdSize
        get() = size
        set(value) {
            size = value
        }

    /**
     * Constructor for Banner Mediation Agent.
     * Inform CAS SDK to start refresh timer after this ad shown by [refreshable] value.
     */
    constructor() : this(true)

    /**
     * Deprecated constructor with redundant int parameter.
     */
    @Deprecated(
        "Not used",
        ReplaceWith("constructor(refreshable)")
    )
    /**
     * timeoutMultiplier is ignored.
     */
    constructor(refreshable: Boolean, timeoutMultiplier: Int) : this(refreshable)
}
