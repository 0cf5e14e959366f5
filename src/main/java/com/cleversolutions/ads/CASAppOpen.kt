package com.cleversolutions.ads

import android.app.Activity
import android.content.Context
import com.cleversolutions.internal.AppOpenAdImpl

/**
 * App-open ad of a manager: loaded and shown on its own, outside the manager's waterfall.
 */
interface CASAppOpen {
    val managerId: String
    var contentCallback: AdCallback?
    val isAdAvailable: Boolean

    fun setImmersiveMode(enabled: Boolean)

    /**
     * Loads an ad for the [landscape] or portrait orientation.
     */
    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?)

    fun show(activity: Activity)

    companion object {
        // One factory takes a manager ID; the other takes an existing manager.
        @JvmStatic
        fun create(managerId: String): CASAppOpen = AppOpenAdImpl(managerId)

        @JvmStatic
        fun create(manager: MediationManager): CASAppOpen = AppOpenAdImpl(manager)
    }
}
