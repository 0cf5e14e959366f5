/*
 * Loads an app open ad and shows it in an activity, reporting progress through optional callbacks.
 */
package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.LoadAdCallback

interface AppOpenAdAdapter {
    val isAdAvailable: Boolean

    fun loadAd(context: Context, landscape: Boolean, callback: LoadAdCallback?)

    fun show(activity: Activity, callback: AdCallback?, immersiveModeEnabled: Boolean)
}
