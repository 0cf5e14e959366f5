package com.cleversolutions.ads.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

/**
 * App Open Interface for mediation App Open Ad
 */
interface AppOpenAdAdapter {

    /**
     * Load App Open ad
     * @param context Application context
     * @param landscape is landscape orientation
     * @param callback Ad Load callback
     */
    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?)

    /**
     * Check is App Open has been successfully loaded.
     * Return true if mediation interface has ads ready to display.
     */
    val isAdAvailable: Boolean

    /**
     * Present App Open on screen.
     */
    fun show(activity: Activity, callback: AdCallback?, immersiveModeEnabled: Boolean)
}
