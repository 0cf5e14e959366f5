package com.cleversolutions.internal.bidding

import com.cleversolutions.internal.DebugLog
import java.net.HttpURLConnection
import java.net.URL

/**
 * Asks a public service for the device's global IP address, for bid requests, when no
 * network interface gives one.
 */
internal object GlobalIpFinder {
    private const val SERVICE_URL = "https://api.ipify.org"

    /**
     * Runs on the thread started by applyRemoteData. It can block for up to 10 s to connect plus
     * 10 s to read.
     */
    fun find() {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(SERVICE_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Any status other than 200, or any failure, leaves userIP unchanged.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val ip = connection.inputStream.bufferedReader().use { it.readText() }.trim()
                // 45 characters is the longest text form of an IPv6 address. Anything longer, or
                // empty, is not stored.
                if (ip.isNotEmpty() && ip.length <= 45) DeviceInfo.userIP = ip
            }
        } catch (t: Throwable) {
            DebugLog.logError("Find global IP", t)
        } finally {
            connection?.disconnect()
        }
    }
}
