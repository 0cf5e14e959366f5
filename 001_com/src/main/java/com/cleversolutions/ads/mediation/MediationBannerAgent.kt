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

/**
 * To connect a new Ad Network as Banners we need to extend functional of this class.
 */
@Suppress("DEPRECATION")
abstract class MediationBannerAgent
/**
 * Construct a new banner agent with refresh mode settings.
 *
 * @param refreshable Refresh mode of the banner agent
 */
constructor(var refreshable: Boolean = true) : MediationAgent() {
    /**
     * Returns instance of AdView for displaing banner.
     *
     * @value The ad or view object you want to use as wrapper for creative.
     */
    abstract val view: View?

    /**
     * Selected size for banner provided by publisher.
     *
     * @value AdSize expected by Publisher
     */
    var size: AdSize = AdSize.getDefault()

    // Index into the size list last passed to findClosestSize; -1 means no supported size has
    // matched yet, and validateSize skips the search once it is set.
    var loadedSizeIndex = -1

    internal var refreshPaused = AtomicBoolean(false)
    internal var overpriced = false

    @Deprecated("Use Size property only")
    var loadedSize: AdSize
        get() = size
        set(value) {
            this.size = value
        }

    /**
     * Deprecated constructor, [timeoutMultiplier] is ignored.
     */
    @Deprecated("Not used", ReplaceWith("constructor(refreshable)"))
    constructor(refreshable: Boolean, timeoutMultiplier: Int) : this(refreshable)

    /**
     * Creates centered LayoutParams using on selected AdSize.
     */
    fun createLayoutParams(): RelativeLayout.LayoutParams {
        // Width and height come from the selected size converted to pixels for the agent context.
        val lp = RelativeLayout.LayoutParams(
            size.widthPixels(context), size.heightPixels(context))
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE)
        return lp
    }

    /**
     * Pauses (`true`) or resumes (`false`) the refresh timer of the currently shown ad.
     */
    fun setRefreshTimerPause(paused: Boolean) {
        refreshPaused.set(paused)
    }

    @MainThread
    open fun pause() {
        hideAd()
    }

    @MainThread
    open fun resume() {
        showAd()
    }

    // Marks the agent as overpriced when the waterfall manager reports a next level.
    internal final override fun beginRequest() {
        // A manager of another type, or none at all, leaves overpriced false.
        val manager = manager as? WaterfallManager
        overpriced = manager?.hasNextLevel == true
        // The overpriced flag is set before the base request begins, so it is already current for
        // the rest of that request.
        super.beginRequest()
    }

    open override fun requestAd() {}

    @MainThread
    override fun showAd() {}

    override fun onAdShown() {}

    override fun onAdClosed() {}

    @Deprecated("For Banners use onAdFailedToLoad() instead.", ReplaceWith("this.onAdFailedToLoad(error)"))
    override fun showFailed(error: String) {
        onAdFailedToLoad(error)
    }

    /**
     * Method called when need to hide displaying ad on application Screen.
     */
    @MainThread
    open fun hideAd() {
        log("Hidden agent", true)
    }

    /**
     * Removes the ad view from its parent on the main thread, if it has a parent.
     */
    fun detachView() {
        val view = view
        if (view == null || view.parent == null) return
        // Removal from the parent runs on the main thread; the callback receives the view captured
        // here, not whatever the view property returns later.
        CASHandler.main(MediationAgent.AgentCallback(6, view))
    }

    fun detachView(view: View) {
        val group = view.parent as? ViewGroup
        if (group != null) {
            group.removeView(view)
            log("View removed from parent", true)
        }
    }

    @MainThread
    override fun onDestroyMainThread(target: Any) {
        if (target is View) {
            val group = target.parent as? ViewGroup
            if (group != null) {
                group.removeView(target)
                log("View removed from parent on Destroy")
            }
        }
    }

    @WorkerThread
    override fun disposeAd() {
        super.disposeAd()
    }

    @WorkerThread
    override fun isAdCached(): Boolean {
        // A banner counts as cached only when the base check passes and a view exists to display.
        return super.isAdCached() && view != null
    }

    /**
     * Called when the banner is refreshed.
     *
     * @return 0 by default.
     */
    @WorkerThread
    open fun onRefreshed(): Float {
        return 0f
    }

    @WorkerThread
    fun validateSize(): Boolean {
        // A matched size index is already known
        if (loadedSizeIndex > -1) {
            return true
        }

        // Banner Sizes:
        // 320x50 - AdSize.BANNER
        // 728x90 - AdSize.LEADERBOARD
        // 300x250 - AdSize.MEDIUM_RECTANGLE
        // Finde index of matched size
        return findClosestSize(Point(320, 50), Point(728, 90), Point(300, 250)) >= 0
    }

    /**
     * Find index of closest Ad size provided by Ad Network.
     */
    @WorkerThread
    fun findClosestSize(vararg list: Point): Int {
        var index = -1
        var closest: Point? = null
        // Keeps the largest candidate that fits inside the selected size. With a 728x90 selection,
        // 320x50 (area 16000) fits first, then 728x90 (area 65520) replaces it, while 300x250 is
        // skipped because 250 exceeds 90.
        list.forEachIndexed { i, point ->
            if (size.width >= point.x && size.height >= point.y
                    && (closest == null
                            || closest!!.x * closest!!.y <= point.x * point.y)) {
                closest = point
                index = i
            }
        }
        // No candidate fits, so the wrong-size callback is reported and loadedSizeIndex keeps its
        // previous value.
        if (closest == null) {
            onAdWrongSize()
        } else {
            loadedSizeIndex = index
        }
        return index
    }

    /**
     * Reports on the worker thread that no supported ad size fits the selected size.
     */
    fun onAdWrongSize() {
        // Posted through selft, so it runs immediately when the caller is already on the worker
        // thread.
        CASHandler.selft(MediationAgent.AgentCallback(10))
    }

}
