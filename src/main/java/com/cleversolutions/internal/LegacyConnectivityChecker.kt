/*
 * Answers whether the device has a connection by asking ConnectivityManager for the Wi-Fi and
 * mobile networks by type and accepting either one that is connected or connecting. It serves as
 * the fallback checker and also seeds the callback-based checker's first state.
 */
package com.cleversolutions.internal

import android.Manifest
import android.net.ConnectivityManager
import android.util.Log
import androidx.annotation.RequiresPermission
import com.cleversolutions.internal.mediation.AdapterRegistry

internal class LegacyConnectivityChecker(
    private val connectivityManager: ConnectivityManager?
) : NetworkConnectivityChecker {

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    override fun isConnected(): Boolean {
        try {
            // A null manager, as the factory passes after a failure, is treated as connected.
            val manager = connectivityManager ?: return true
            if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnectedOrConnecting == true) {
                return true
            }
            // A missing mobile network info counts as not connected.
            return manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)?.isConnectedOrConnecting
                ?: false
        } catch (e: Throwable) {
            if (AdapterRegistry.isNativeDebugMode)
                Log.e("CAS", "Catch :" + e.javaClass.name, e)
            // Any exception during the check is logged in native debug mode and counts as
            // connected.
            return true
        }
    }
}
