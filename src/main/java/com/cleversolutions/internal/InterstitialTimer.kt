/*
 * Keeps at most one pending automatic interstitial, weakly tied to its manager, in shared
 * companion state together with a time before which nothing is shown. start replaces the pending
 * timer, stop clears it only for its own manager, dismiss makes the next tryShow skip once, and
 * the postpone calls push the earliest show time 10 or 30 seconds ahead.
 */
package com.cleversolutions.internal

import android.app.Activity

import androidx.annotation.WorkerThread

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.internal.mediation.MediationManagerImpl

import java.lang.ref.WeakReference

internal class InterstitialTimer private constructor(
    manager: MediationManagerImpl,
    private val callback: AdCallback
) {
    private val managerRef = WeakReference(manager)
    private var dismissed = false

    companion object Controller {

        private var current: InterstitialTimer? = null
        private var lastShownTime: Long = 0

        @WorkerThread
        fun start(manager: MediationManagerImpl, callback: AdCallback) {
            current = InterstitialTimer(manager, callback)
        }

        @WorkerThread
        fun stop(manager: MediationManagerImpl) {
            if (current?.managerRef?.get() == manager) {
                current = null
            }
        }

        @WorkerThread
        fun dismiss() {
            current?.dismissed = true
        }

        @WorkerThread
        fun postponeShort() {
            lastShownTime = System.currentTimeMillis() + 10_000
        }

        @WorkerThread
        fun postponeLong() {
            lastShownTime = System.currentTimeMillis() + 30_000
        }

        @WorkerThread
        fun tryShow(activity: Activity) {
            val timer = current ?: return
            // A dismissal cancels exactly one attempt and is then cleared.
            if (timer.dismissed) {
                timer.dismissed = false
                return
            }
            val manager = timer.managerRef.get()
            // A manager that has been collected drops the pending timer.
            if (manager == null) {
                current = null
                return
            }
            val now = System.currentTimeMillis()
            if (lastShownTime > now) return
            // Shows only when more than 60 seconds have passed since the last request: with
            // lastRequestTime T, now T+59000 does nothing and T+61000 shows.
            if (SettingsLoader.lastRequestTime.get() + 60_000 < now) {
                manager.showInterstitial(activity, timer.callback)
            }
        }
    }
}
