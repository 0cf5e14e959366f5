/*
 * Defines a yes/no connectivity check and a factory that picks its implementation. On API 21 and
 * above the factory builds the callback-based checker; below that it builds the legacy type-based
 * checker. Any failure during creation falls back to a legacy checker without a manager, which
 * always reports connected.
 */
package com.cleversolutions.internal

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.util.Log
import androidx.annotation.RequiresPermission

interface NetworkConnectivityChecker {
    fun isConnected(): Boolean

    class ConnectivityCheckerFactory {

        @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        fun create(context: Context, handler: Handler): NetworkConnectivityChecker {
            return try {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                        as ConnectivityManager
                // Matches the LOLLIPOP minimum that NetworkCallbackConnectivityChecker requires.
                if (Build.VERSION.SDK_INT >= 21) {
                    NetworkCallbackConnectivityChecker(manager, handler)
                } else {
                    LegacyConnectivityChecker(manager)
                }
            } catch (e: Throwable) {
                Log.e("CAS", "Catch :" + e.javaClass.name, e)
                LegacyConnectivityChecker(null)
            }
        }
    }
}
