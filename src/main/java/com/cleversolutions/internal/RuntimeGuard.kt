package com.cleversolutions.internal

import android.app.ActivityManager

/**
 * Triggered while an automated UI exerciser drives the app: banners then keep their ad and
 * skip refreshes and orientation checks.
 */
internal object RuntimeGuard {
    /**
     * The platform flag is read on every call and nothing is cached here.
     */
    fun isTriggered(): Boolean = ActivityManager.isUserAMonkey()
}
