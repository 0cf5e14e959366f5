/*
 * Adapts the agent base to banner ads. It keeps the chosen AdSize plus a numeric size id derived
 * from it, and builds layout params for the ad view from them. Show and close callbacks are
 * emptied, and a banner counts as cached only when a view exists. Binding to a manager copies the
 * manager's ad size, if any, into size.
 */
package com.velvovik.mediation

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.EmptySuper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.velvovik.internal.mediation.MediationManager
import com.cleversolutions.ads.AdSize
import java.util.concurrent.atomic.AtomicBoolean

abstract class MediationBannerAgent constructor(
    placementId: String,
    refreshable: Boolean
) : MediationAgent(placementId) {

    /**
     * Passes true for refreshable, which the primary constructor accepts but never stores.
     */
    constructor(placementId: String) : this(placementId, true)

    internal var refreshPaused = AtomicBoolean(false)

    /**
     * Always refreshable, the setter has no effect.
     */
    var refreshable: Boolean
        get() = true
        set(_) {}

    /**
     * Get the implementation view.
     */
    abstract val view: View?

    /*
     ********************************************
     *               Properties
     ********************************************
    */

    var sizeId = -1
    /**
     * The size of the Ad.
     */
    var size: AdSize = AdSize.BANNER
        set(value) {
            field = value
            // Maps the closest standard size to an id: a size whose closest match is LEADERBOARD
            // gives 1, and any size with no listed match gives -1.
            sizeId = when (value.findClosestSize()) {
                AdSize.BANNER -> 0
                AdSize.LEADERBOARD -> 1
                AdSize.MEDIUM_RECTANGLE -> 2
                else -> -1
            }
        }

    init {
        isShowWithoutNetwork = true
    }

    /*
     ********************************************
     *          Public helper methods
     ********************************************
    */

    fun createLayoutParams(): ViewGroup.LayoutParams {
        val context = context
        // Ids 0 to 2 pick the standard size, while -1 falls back to size itself, so a custom size
        // keeps its own dimensions.
        val adSize = when (sizeId) {
            0 -> AdSize.BANNER
            1 -> AdSize.LEADERBOARD
            2 -> AdSize.MEDIUM_RECTANGLE
            else -> size
        }
        return ViewGroup.LayoutParams(
            adSize.widthPixels(context), adSize.heightPixels(context)
        )
    }

    fun createAdaptiveLayout(): ViewGroup.LayoutParams {
        val context = context
        val width = size.widthPixels(context)
        // Heights above 250 are capped to the MEDIUM_RECTANGLE height in pixels, while the width
        // is always taken from size.
        val height =
            if (size.height > 250) AdSize.MEDIUM_RECTANGLE.heightPixels(context)
            else size.heightPixels(context)
        return ViewGroup.LayoutParams(width, height)
    }

    fun createWrapContentParams(): ViewGroup.LayoutParams {
        // Returns the same fixed pixel params as createLayoutParams, not WRAP_CONTENT values.
        return createLayoutParams()
    }

    /**
     * Pauses or resumes the refresh timer of the banner.
     */
    fun setRefreshTimerPause(paused: Boolean) {
        refreshPaused.set(paused)
    }

    /*
     ********************************************
     *          Methods for life cycle
     ********************************************
    */

    @MainThread
    @EmptySuper
    open fun create() {

    }

    @MainThread
    @EmptySuper
    open fun resume() {

    }

    @MainThread
    @EmptySuper
    open fun pause() {

    }

    @WorkerThread
    @EmptySuper
    open fun impressionComplete() {

    }

    @MainThread
    protected override fun onDestroyMainThread(target: Any) {
        // Only a View target that has a ViewGroup parent is detached; any other target is left as
        // is.
        if (target is View) {
            val parent = target.parent
            if (parent is ViewGroup) {
                parent.removeView(target)
                log("View removed from parent on Destroy")
            }
        }
    }

    @Deprecated("Use resume instead")
    override fun showAd(activity: Activity) {

    }

    @WorkerThread
    override fun isAdCached(): Boolean {
        // Both checks must pass: base status code 3 and a non-null view.
        return super.isAdCached() && view != null
    }

    override fun onAdShown() {

    }

    override fun onAdClosed() {

    }

    @Deprecated(
        message = "For Banners use onAdFailedToLoad() instead.",
        replaceWith = ReplaceWith(
            "onAdFailedToLoad(error, AdError.CODE_INTERNAL_ERROR, -1.0f)",
            "com.cleversolutions.ads.AdError"
        )
    )
    final override fun showFailed(error: String) {
        // Reports the show failure as a load failure with code 0; delay -1 makes onAdFailedToLoad
        // post it to the common queue.
        onAdFailedToLoad(error, 0, -1)
    }

    final override fun initManager(manager: MediationManager, ecpm: Double, netInfo: MediationInfo) {
        super.initManager(manager, ecpm, netInfo)
        // Assigns through the size setter, so sizeId is recomputed after the base init.
        manager.adSize?.let { size = it }
    }

    @WorkerThread
    override fun requestAd() {
        // By default the banner reports loaded at once through the posted onAdLoaded task.
        onAdLoaded()
    }
}
