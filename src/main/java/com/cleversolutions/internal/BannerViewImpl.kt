/*
 * Hosts one banner ad at a time inside a RelativeLayout, held in a BannerWrapper, and ties its
 * showing and refreshing to the view's visibility, window attachment and screen orientation. Loads
 * are requested through the mediation manager's postAttachBanner, and results come back through
 * onBannerReady, which swaps in the new wrapper and arms the refresh countdown, or through
 * onBannerEmpty. While a shown ad auto-refreshes, a repeating job from CASHandler.mainRepeating
 * calls checkRefreshCountdown about once a second. When the countdown drops below zero, that call
 * destroys the ad and loads the next one. Teardown and failure callbacks are posted through
 * CASHandler.main as small Runnable tasks, and the tick and the orientation retry reach the view
 * only through a WeakReference.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.content.BannerWrapper
import com.cleversolutions.internal.mediation.BidInfoProvider
import com.cleversolutions.internal.mediation.MediationManagerImpl
import com.cleversolutions.lastpagead.LastPageView
import java.lang.ref.WeakReference

open class BannerViewImpl: RelativeLayout, BidInfoProvider {


    private var loadCallback: LoadAdCallback? = null
    private var contentCallback: AdCallback? = null
    private var mediationManager: MediationManagerImpl? = null
    private var adSize: AdSize? = null
    /**
     * Tick handed to the refresh job; it wraps a weak reference, so the repeating job does not by
     * itself keep this view reachable.
     */
    private val visibilityCheck: () -> Boolean
    private var wrapper: BannerWrapper? = null
    /**
     * Set only after the wrapper accepts onShown, and cleared by hideAd or a disabled placement;
     * refresh counting and orientation handling run only while it is true.
     */
    private var isActive = false
    private var refreshJob: CASJob? = null
    /**
     * Remaining counted ticks before a refresh; it is set in onBannerReady.
     */
    private var refreshCountdown = -1
    /**
     * -1 means use CAS.settings.bannerRefreshInterval; 0 means no refresh.
     */
    private var refreshInterval = -1

    constructor(context: Context) : super(context) {
        visibilityCheck = VisibilityCheck(WeakReference(this))
        // START|TOP is treated as the untouched default and replaced with CENTER.
        if (gravity == Gravity.START or Gravity.TOP) {
            gravity = Gravity.CENTER
        }
        init(context)
    }

    constructor(context: Context, manager: MediationManager?) : super(context) {
        visibilityCheck = VisibilityCheck(WeakReference(this))
        if (gravity == Gravity.START or Gravity.TOP) {
            gravity = Gravity.CENTER
        }
        mediationManager = manager as? MediationManagerImpl
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        visibilityCheck = VisibilityCheck(WeakReference(this))
        if (gravity == Gravity.START or Gravity.TOP) {
            gravity = Gravity.CENTER
        }
        if (attrs != null) {
            // read attributes from xml
            val style = context.obtainStyledAttributes(
                attrs, R.styleable.CASBannerView, defStyle, 0
            )
            // 0 leaves adSize null, so size falls back to the manager's bannerSize; unknown
            // indexes also give null. Index 3 yields BANNER in edit mode instead of the adaptive
            // size.
            val sizeIndex = style.getInt(R.styleable.CASBannerView_bannerSize, 0)
            style.recycle()
            if (sizeIndex != 0) {
                adSize = when (sizeIndex) {
                    1 -> AdSize.getSmartBanner(context)
                    2 -> AdSize.BANNER
                    3 -> if (isInEditMode) AdSize.BANNER else
                        AdSize.getAdaptiveBannerInScreen(context)
                    4 -> AdSize.LEADERBOARD
                    5 -> AdSize.MEDIUM_RECTANGLE
                    else -> null
                }
            }
        }

        init(context)
    }

    /**
     * In edit mode only the placeholder is drawn and nothing loads; otherwise a load is requested
     * unless loading mode is Manual.
     */
    private fun init(context: Context) {
        if (isInEditMode) {
            // This only for preview in Android Studio
            showEditModePlaceholder(context, size)
            return
        }
        if (isShown) showAd()
        if (CAS.settings.loadingMode != LoadingManagerMode.Manual) {
            loadNextAd()
        }
    }

    private fun showEditModePlaceholder(context: Context, size: AdSize) {
        // This only for preview in Android Studio
        val tv = TextView(context)
        tv.setBackgroundColor(Color.rgb(0, 196, 147))
        tv.setTextColor(Color.BLACK)
        tv.text = "CAS Banner View"
        tv.gravity = Gravity.CENTER
        addView(tv, size.widthPixels(context), size.heightPixels(context))
    }

    @WorkerThread
    internal fun checkRefreshCountdown(): Boolean {
        if (RuntimeGuard.isTriggered()) {
            return true // Always keep ads.
        }
        // The != false test treats a null manager as enabled.
        if (manager?.isEnabled(AdType.Banner) != false) {
            if (isActive) {
                val ad = wrapper
                if (ad != null && ad.isAdVisible()) {
                    return true
                }
                if (--refreshCountdown < 0) {
                    if (getRefreshInterval() > 0) {
                        wrapper?.destroy("The impression is complete")
                        loadNextAd()
                    }
                } else {
                    return true
                }
            }
        } else {
            // Stop loop check ads and call error to UI Thread
            isActive = false
            // Error code 1 reaches the load callback only if a wrapper existed.
            destroyAdViewAndCallError(AdError(1, "Banner placement is disabled"))
        }
        return false
    }

    /**
     * Acts only once per active period, because several lifecycle callbacks can call it in a row.
     * The refresh job is not cancelled here; its next tick sees isActive false and stops.
     */
    private fun hideAd() {
        if (!isActive) return
        isActive = false
        val ad = wrapper
        if (ad != null) {
            ad.onHidden(this)
            ad.trackResume()
        }
    }

    private fun showAd() {
        // As in the refresh check, a null manager does not block showing.
        if (manager?.isEnabled(AdType.Banner) == false) {
            DebugLog.w("Show Banner Ad canceled. Banner placement is disabled.")
            return
        }
        // A size that does not fit the orientation defers showing to RetryShowTask.
        if (handleOrientation(resources.configuration.orientation)) return
        val ad = wrapper
        // With no ad, showing turns into a load request unless mode is Manual.
        if (ad == null) {
            if (CAS.settings.loadingMode != LoadingManagerMode.Manual) {
                loadNextAd()
            }
            return
        }
        if (ad.onShown(this)) {
            isActive = true

            // Start or stop autoRefresh view loop
            if (ad.isAutoRefresh) {
                val job = refreshJob
                // Reuses a live job, so repeated showAd calls do not stack loops.
                if (job == null || !job.isActive()) {
                    // Each 1000 ms tick decrements refreshCountdown once, so the countdown is
                    // roughly in seconds.
                    refreshJob = CASHandler.mainRepeating(1000L, visibilityCheck)
                }
            } else {
                refreshJob?.cancel()
                refreshJob = null
            }
        }
    }

    /**
     * Returns true when the current size does not fit the orientation, so the caller stops; a
     * triggered RuntimeGuard ignores the mismatch.
     */
    private fun handleOrientation(orientation: Int): Boolean {
        if (size.isValidOrientation(orientation)) {
            return false
        } else {
            if (RuntimeGuard.isTriggered()) return false
            DebugLog.log("BannerView.orientation changed to $orientation waiting 1 sec")
            hideAd()
            // The ad is hidden, and after 1 s the size follows the new screen and the ad is shown
            // again. Returning true stops showAd from going on with a size that does not fit.
            CASHandler.main(1000L, RetryShowTask(WeakReference(this)))
            return true
        }
    }

    @MainThread
    internal fun updateAdaptiveSize() {
        val screenSize = AdSize.getAdaptiveBannerInScreen(context)
        if (adSize != null) {
            size = screenSize
        } else {
            manager?.let {
                if (it.bannerSize != screenSize) {
                    it.bannerSize = screenSize
                    destroyAndLoadOnSizeChanged()
                }
            }
        }
        if (isShown) {
            showAd()
        }
    }

    open val isAdReady: Boolean
        get() = wrapper != null

    open fun getLoadCallback(): LoadAdCallback? {
        return loadCallback
    }

    open fun setLoadCallback(callback: LoadAdCallback?) {
        loadCallback = callback
    }

    open fun getContentCallback(): AdCallback? {
        return contentCallback
    }

    open fun setContentCallback(callback: AdCallback?) {
        wrapper?.setListener(callback)
        contentCallback = callback
    }

    open fun setListener(listener: AdCallback?) {
        setContentCallback(listener)
    }

    open fun getListener(): AdCallback? {
        return getContentCallback()
    }

    open fun setRefreshInterval(seconds: Int) {
        // Examples: 5 gives 0 (no refresh), 6 stays 6, and -3 gives 0, not the -1 that selects the
        // global setting.
        refreshInterval = if (seconds < 6) 0 else seconds
    }

    open fun getRefreshInterval(): Int {
        var interval = refreshInterval
        // Only the initial -1 falls through to the global setting, since the setter never stores a
        // negative value.
        if (interval < 0) interval = CAS.settings.bannerRefreshInterval
        return interval
    }

    open var manager: MediationManager?
        get() {
            // Lazily adopts CAS.manager; a manager that is not a MediationManagerImpl leaves null,
            // and loading then reports "not initialized".
            if (mediationManager == null) mediationManager = CAS.manager as? MediationManagerImpl
            return mediationManager
        }
        set(manager) {
            if (mediationManager != manager) {
                mediationManager = manager as? MediationManagerImpl
                // A new manager triggers a load only while no ad is held and mode is not Manual.
                if (!isAdReady && CAS.settings.loadingMode != LoadingManagerMode.Manual)
                    loadNextAd()
            }
        }

    open var size: AdSize
        get() {
            (adSize ?: manager?.bannerSize)?.let {
                return it
            }
            return AdSize.getDefault()
        }
        set(sizeType) {
            // Compared with the resolved size before assigning, so pinning the size the view
            // already uses stores it without a reload.
            val changed = size != sizeType
            adSize = sizeType
            if (changed) {
                destroyAndLoadOnSizeChanged()
            }
        }


    open var position: AdPosition = AdPosition.Center
        set(value) {
            // Undefined is ignored and keeps the previous position and gravity; Center maps to
            // CENTER.
            if (value != AdPosition.Undefined) {
                field = value
                gravity = when (value) {
                    AdPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    AdPosition.TopLeft -> Gravity.TOP or Gravity.START
                    AdPosition.TopRight -> Gravity.TOP or Gravity.END
                    AdPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    AdPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                    AdPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
                    else -> Gravity.CENTER
                }
            }
        }

    open fun loadNextAd() {
        val manager = manager as? MediationManagerImpl
        if (manager != null) {
            // No tick runs during the load; onBannerReady's showAd starts a new loop.
            refreshJob?.cancel()
            refreshJob = null
            manager.postAttachBanner(this)
        } else {
            DebugLog.e("Load ad ignored because CAS are not initialized yet")
            // Without a manager, the failure reaches only the load callback, as error code 1.
            onBannerEmpty(
                AdError(
                    1,
                    "CAS are not initialized yet"
                )
            )
        }
    }

    open fun destroy() {
        visibility = GONE
        // The field is cleared before dispose, so isAdReady is already false while the wrapper
        // tears down.
        wrapper?.let {
            wrapper = null
            it.dispose()
        }
    }


    // Internal View Lifecycle
    // Discover the cases when the ad is not visible
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown includes ancestors, and changedView may be an ancestor, so parent visibility
        // changes also land here.
        val isShown = isShown
        DebugLog.v("BannerView.onVisibilityChanged $visibility isShown $isShown")
        if (isShown) showAd() else hideAd()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        DebugLog.v("BannerView.onWindowVisibilityChanged $visibility")
        super.onWindowVisibilityChanged(visibility)
        // A visible window alone is not enough; the view and its ancestors must also be shown.
        if (visibility == VISIBLE && isShown)
            showAd() else hideAd()
    }

    override fun onAttachedToWindow() {
        DebugLog.v("BannerView.onAttachedToWindow")
        super.onAttachedToWindow()
        if (isShown) {
            showAd()
        }
    }

    override fun onDetachedFromWindow() {
        DebugLog.v("BannerView.onDetachedFromWindow")
        super.onDetachedFromWindow()
        hideAd()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Only an active ad on a VISIBLE view reacts; an inactive one is checked again in showAd.
        if (newConfig != null && isActive) {
            DebugLog.v("BannerView.onConfigurationChanged $id to ${newConfig.orientation}")
            if (visibility == VISIBLE) {
                handleOrientation(newConfig.orientation)
            }
        }
    }

    internal fun destroyAndLoadOnSizeChanged() {
        // Code 101 goes to the load callback only when an ad was held.
        destroyAdViewAndCallError(AdError(101, "Size changed"))

        if (CAS.settings.loadingMode != LoadingManagerMode.Manual) {
            loadNextAd()
        }
    }

    @WorkerThread
    internal fun destroyAdViewAndCallError(error: AdError) {
        wrapper?.let {
            wrapper = null
            // Call UI Thread
            CASHandler.main(DestroyAdTask(it, this, error))
        }
    }

    @MainThread
    internal fun onBannerReady(ad: BannerWrapper) {
        wrapper?.let {
            // A LastPageView does not replace a real banner, otherwise destroy the old banner
            if (ad.agent.view is LastPageView &&
                it.agent.view !is LastPageView
            ) {
                if (isShown) showAd()
                return
            }
            it.onHidden(this)
            it.dispose()
        }
        wrapper = ad
        ad.setListener(getContentCallback())
        ad.setBannerContainer(this)
        var delaySec = getRefreshInterval()
        if (delaySec > 5 && ad.loadWithAutoRefresh) delaySec -= 5

        refreshCountdown = delaySec
        if (isShown) {
            showAd()
        }
        getLoadCallback()?.run {
            try {
                onAdLoaded()
            } catch (error: Throwable) {
                DebugLog.e("Catch " + "On Banner ready" + ":" + error.javaClass.name, error)
            }
        }
    }

    @WorkerThread
    internal fun onBannerEmpty(error: AdError) {
        getLoadCallback()?.run {
            CASHandler.main(EmptyLoadTask(this, error))
        }
    }

    override fun onLoaded(agent: MediationAgent) {
    }

    /**
     * The agent's listener is detached so it reports nothing further; the held ad is destroyed
     * with code 3, and a replacement is requested immediately.
     */
    override fun onFailedToLoad(agent: MediationAgent) {
        agent.log("The ad ended during visible")
        agent.loadListener = null
        destroyAdViewAndCallError(AdError(3, "The ad has ended, the next ad is loading."))
        loadNextAd()
    }

    /** The refresh loop's tick: false stops the loop. */
    private class VisibilityCheck(private val view: WeakReference<BannerViewImpl>) : () -> Boolean {
        /**
         * A collected view returns false, ending the loop.
         */
        override fun invoke(): Boolean = view.get()?.checkRefreshCountdown() ?: false
    }

    private class RetryShowTask(private val view: WeakReference<BannerViewImpl>) : Runnable {
        override fun run() {
            // Runs a second after an orientation mismatch; it does nothing if the view is gone.
            view.get()?.updateAdaptiveSize()
        }
    }

    /**
     * Holds the view strongly until it runs; the order is hide, then destroy, then report the
     * error.
     */
    private class DestroyAdTask(
        private val wrapper: BannerWrapper,
        private val view: BannerViewImpl,
        private val error: AdError
    ) : Runnable {
        override fun run() {
            wrapper.onHidden(view)
            wrapper.destroy(error.message)
            view.getLoadCallback()?.onAdFailedToLoad(error)
        }
    }

    private class EmptyLoadTask(
        private val callback: LoadAdCallback,
        private val error: AdError
    ) : Runnable {
        /**
         * Delivers a load failure through CASHandler.main.
         */
        override fun run() = callback.onAdFailedToLoad(error)
    }
}
