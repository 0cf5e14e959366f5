/*
 * Answers two process questions from Android system services, and each answers true whenever the
 * answer cannot be found. isMainProcess finds the current pid among the running processes and
 * compares that entry's name with the application's own process name. isForegroundProcess requires
 * foreground importance, an unlocked keyguard and an interactive screen.
 */
package com.velvovik.sdk

import android.app.ActivityManager
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import android.os.Process
import com.velvovik.internal.ErrorLogger

object CASUtilities {

    @JvmStatic
    fun isMainProcess(application: Application): Boolean {
        try {
            val activityManager = application
                    .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // A missing ActivityManager or process list counts as the main process.
            val processes = activityManager?.runningAppProcesses ?: return true
            val pid = Process.myPid()
            for (info in processes) {
                if (info.pid == pid) {
                    // Only the entry whose pid matches decides; a pid absent from the list falls
                    // through to true.
                    return application.applicationInfo.processName == info.processName
                }
            }
            return true
        } catch (t: Throwable) {
            ErrorLogger.log(t, "Check main process error:: ", "CAS.AI", t)
            return true
        }
    }

    @JvmStatic
    fun isForegroundProcess(context: Context): Boolean {
        try {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                    ?: return true
            val activityManager = context
                    .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val process = activityManager?.runningAppProcesses?.firstOrNull {
                it.pid == Process.myPid()
            } ?: return true
            // Importance is tested before the keyguard and power state, so a background process
            // returns false without reading either.
            if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return false
            }
            if (keyguardManager.isKeyguardLocked) {
                return false
            }
            val powerManager = context
                    .getSystemService(Context.POWER_SERVICE) as? PowerManager
            return powerManager?.isInteractive ?: return true
        } catch (t: Throwable) {
            return true
        }
    }

}
