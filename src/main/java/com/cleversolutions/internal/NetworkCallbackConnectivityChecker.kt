/*
 * Keeps a cached connectivity flag that network callbacks update, so isConnected only reads a
 * field. The constructor seeds the flag with a one-off legacy check, then registers itself for a
 * default NetworkRequest. From then on, onAvailable and onLost keep a set of live networks, and
 * the flag follows whether that set is empty.
 */
package com.cleversolutions.internal

import android.Manifest
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import androidx.annotation.RequiresApi
import androidx.annotation.RequiresPermission

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class NetworkCallbackConnectivityChecker @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE) constructor(
    manager: ConnectivityManager,
    handler: Handler
) : ConnectivityManager.NetworkCallback(), NetworkConnectivityChecker {
    /**
     * Holds the networks reported available and not yet lost; the flag turns false only when this
     * set becomes empty.
     */
    private val activeNetworks: MutableSet<Network> = mutableSetOf()
    private var connected = true

    init {
        // Seeded before registration, since callbacks arrive only later and the flag would
        // otherwise stay at its default true.
        setConnected(LegacyConnectivityChecker(manager).isConnected())
        val request = NetworkRequest.Builder().build()
        // The overload with a Handler needs API 26; below it, callbacks arrive on the system's
        // default thread.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.registerNetworkCallback(request, this, handler)
        } else {
            manager.registerNetworkCallback(request, this)
        }
    }

    override fun isConnected(): Boolean {
        return connected
    }

    fun setConnected(connected: Boolean) {
        this.connected = connected
    }

    /**
     * For example, with Wi-Fi and mobile both available, losing Wi-Fi leaves one network and keeps
     * the flag true; losing mobile as well empties the set and sets it false.
     */
    override fun onLost(network: Network) {
        super.onLost(network)
        activeNetworks.remove(network)
        setConnected(activeNetworks.isNotEmpty())
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        activeNetworks.add(network)
        setConnected(true)
    }
}
