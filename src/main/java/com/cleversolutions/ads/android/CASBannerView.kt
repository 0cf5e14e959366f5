package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet

import androidx.annotation.MainThread

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.BannerViewImpl

import kotlin.ReplaceWith

/**
 * Class used to load and display a banner view.
 *
 * @param context Context is an Activity where is displayed an ad.
 * @param manager MediationManager for loading ad in the view. You can set or change the manager
 * later using [manager] property.
 * @param position Ad view position on the screen used to automatically place the view ad.
 * Can be set later using [position] property. If not selected then you can manually place a view ad on the activity.
 */
class CASBannerView : BannerViewImpl {
    /**
     * With this constructor no manager is set, so one must be assigned through the manager
     * property before ads can load.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, manager: MediationManager?) : super(context, manager)
    /**
     * The position is assigned after the base constructor, so it goes through the overridden
     * setter like any later assignment.
     */
    constructor(context: Context, manager: MediationManager?, position: AdPosition) : super(context, manager) {
        this.position = position
    }

    /**
     * A zero default style attribute is passed, used when the view is inflated from layout XML
     * without a style.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Always active
     */
    @Deprecated("Always active")
    var isRefreshAdaptiveSizeWhenChangingOrientation: Boolean = true

    /**
     * MediationManager used for loading ad in the view.
     */
    override var manager: MediationManager?
        get() = super.manager
        set(value) { super.manager = value }

    /**
     * Callback for load events of ad view. Base params of view adSize, adPosition, and refreshInterval
     * need to be set before loading the ad.
     * Can be called in any time.
     * @see [LoadAdCallback]
     */
    override fun getLoadCallback(): LoadAdCallback? = super.getLoadCallback()
    override fun setLoadCallback(callback: LoadAdCallback?) = super.setLoadCallback(callback)

    /**
     * Callback for show events of ad view.
     * Can be called in any time.
     * @see [AdCallback]
     */
    override fun getContentCallback(): AdCallback? = super.getContentCallback()
    override fun setContentCallback(callback: AdCallback?) = super.setContentCallback(callback)

    /**
     * Callback for show events of ad view.
     * Can be called in any time.
     * @see [AdCallback]
     */
    @Deprecated("Renamed to contentCallback.", ReplaceWith("this.contentCallback"))
    override fun getListener(): AdCallback? = super.getListener()
    override fun setListener(listener: AdCallback?) = super.setListener(listener)

    /**
     * Defines the position of the AdView on the screen.
     */
    override var position: AdPosition
        get() = super.position
        set(value) {
            super.position = value
        }

    /**
     * Current size of Ad view.
     * @see [AdSize]
     */
    override var size: AdSize
        get() = super.size
        set(value) {
            super.size = value
        }

    /**
     * Returns true if the ad is loaded.
     */
    override val isAdReady: Boolean
        get() = super.isAdReady

    /**
     * The interval is stored by the base view; a value of zero turns automatic refresh off, as
     * disableAdRefresh relies on.
     */
    override fun getRefreshInterval(): Int = super.getRefreshInterval()
    override fun setRefreshInterval(seconds: Int) = super.setRefreshInterval(seconds)

    /**
     * Equivalent to setting refreshInterval to 0, kept as a named shortcut.
     */
    fun disableAdRefresh() {
        setRefreshInterval(0)
    }

    override fun loadNextAd() {
        super.loadNextAd()
    }

    /**
     * Must be called on the main thread because it works with the view hierarchy.
     */
    @MainThread
    override fun destroy() {
        super.destroy()
    }
}
