package com.cleversolutions.internal.bidding

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.webkit.WebSettings
import androidx.annotation.BinderThread
import androidx.annotation.RequiresPermission
import androidx.core.app.ActivityCompat
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.DebugLog.getRequiredProperty
import com.cleversolutions.internal.DebugLog.logError
import com.cleversolutions.internal.DebugLog.logInfo
import com.cleversolutions.internal.SettingsLoader
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object DeviceInfo {

    val isLoggingEnabled: Boolean
        /**
         * Enables debug logging of win/loss requests.
         */
        get() = false

    val deviceBrand: String = getRequiredProperty("Get device Brand") { android.os.Build.BRAND }
    val deviceModel: String = getRequiredProperty("Get device Model") { android.os.Build.MODEL }
    val osVersion: String = getRequiredProperty("Get OS Version") { android.os.Build.VERSION.RELEASE }
    var appName = ""
        private set
    var appVersion = ""
        private set
    var userAgent = ""
        private set
    var userIP = ""
    var userIPv6 = ""
        private set
    var advertisingId = ""
        private set

    /**
     * IAB App Categories JSON line
     * Examples:
     * Empty - `""`
     * Games - `"cat":["IAB9-30"],`
     */
    var appCategoriesJson = ""
        private set

    /**
     * IAB Blocked Ad Categories JSON line
     * Examples:
     * Empty - `""`
     * Games - `"bcat":["IAB9-30"],`
     */
    var blockedCategoriesJson = ""
        private set

    /**
     * Screen size class:
     * 1 by default, 4 after the screen configuration is read,
     * 5 for extra large screens with common densities.
     */
    var screenSizeClass = 1
        private set

    /**
     * Smaller side of the device screen (portrait width)
     */
    private var screenWidth = 0

    /**
     * Larger side of the device screen (portrait height)
     */
    private var screenHeight = 0

    /**
     * CAS Privacy Restrictions received from remote settings:
     * "gdpr", "coppa" or "ccpa".
     *
     * When `null`, [gdprFlag], [coppaFlag] and [ccpaFlag] all return 1.
     */
    private var privacy: String? = null

    /**
     * Cached network query parameters
     * @see getNetworkInfo
     */
    private var networkInfoCache = ""

    /**
     * The time the [networkInfoCache] was last time updated.
     */
    private var networkInfoTime: Long = 0

    private var initialized = false

    /**
     * IAB Privacy Specification CCPA
     * - If [ccpaFlag] ==1 the user is in USA California
     * - If [ccpaFlag] ==0 the user is in another region
     */
    val ccpaFlag: Int
        get() = if (privacy == null || privacy == "ccpa") 1 else 0

    /**
     * Flag about user age under 13 Years.
     * If @code 1 - Age under 13 Years
     * If @code 0 - Age above 13 Years
     */
    val coppaFlag: Int
        get() = if (privacy == null || privacy == "coppa") 1 else 0

    /**
     * IAB Privacy Specification GDPR
     * - If [gdprFlag] ==1 the user is in European Union
     * - If [gdprFlag] ==0 the user is in another country
     */
    val gdprFlag: Int
        get() = if (privacy == null || privacy == "gdpr") 1 else 0

    /**
     * Returns the adapter version of a specific ad network.
     *
     * @param net The name of the ad network.
     * @return The adapter version string, or an empty string if no adapter exists.
     */
    fun getAdapterVersion(net: String): String {
        try {
            // Any failure while looking up or verifying the adapter is swallowed and reported as
            // an empty version.
            return AdapterRegistry.findAdapter(net)?.getVersionAndVerify() ?: ""
        } catch (ignored: Throwable) {
        }
        return ""
    }

    /**
     * Converts a comma-separated string to a JSON array field.
     * Example: "A, B, C" -> "fieldName":["A","B","C"],
     *
     * @param value     The comma-separated string value.
     * @param fieldName The field name to include in the JSON output.
     * @return A JSON-formatted string containing the array, or an empty string.
     */
    private fun jsonArrayField(value: String?, fieldName: String): String {
        // Null or empty input yields "" so the field can be concatenated into JSON
        // unconditionally. The trailing comma expects another field to follow.
        return if (value != null && value.isNotEmpty()) {
            "\"$fieldName\":${JSONArray(value.split(',').map { it.trim() })},"
        } else ""
    }

    /**
     * Reads and returns the content of an HTTP request's error stream.
     *
     * @param node The HTTP connection to read from.
     * @return The content of the error stream, or an empty string if unavailable.
     */
    @BinderThread
    fun readErrorStream(connection: HttpURLConnection): String {
        try {
            // The error stream is null when the server sent no body; both null and read failures
            // give "".
            return connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: Exception) {
            logError("Read Request error", e)
        }
        return ""
    }

    fun parseBidResponse(response: JSONObject, auctionId: String): BidResponse? {
        try {
            val seatbids = response.getJSONArray("seatbid")
            for (i1 in 0 until seatbids.length()) {
                val seatbid = seatbids.getJSONObject(i1)
                val bids = seatbid.getJSONArray("bid")
                for (i2 in 0 until bids.length()) {
                    val bid = bids.getJSONObject(i2)
                    // Only the first bid whose impid matches the auction id is returned, scanning
                    // seatbids in order; seat comes from the enclosing seatbid while bidid and cur
                    // come from the top-level object, with currency defaulting to "USD".
                    if (bid.optString("impid") == auctionId) {
                        val seatId = seatbid.optString("seat")
                        val bidId = response.optString("bidid")
                        val currency = response.optString("cur", "USD")
                        return BidResponse(bid, seatId, bidId, currency)
                    }
                }
            }
        } catch (e: Exception) {
            logError("Create bid response", e)
        }
        // Null when no bid matches, or when "seatbid" or "bid" is missing or malformed.
        return null
    }

    fun replaceAuctionMacros(url: String, clearingPrice: Double, status: Int, response: BidResponse): String {
        val bid = response.obj
        val id = bid.optString("impid")
        // English symbols keep a dot as the decimal separator in any device locale; up to seven
        // fraction digits are kept and trailing zeros dropped, so 1.50 formats as "1.5".
        val decimalFormat = DecimalFormat("0.#######", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
        return url.replace("\${AUCTION_ID}", id)
            .replace("\${AUCTION_IMP_ID}", id)
            .replace("\${AUCTION_BID_ID}", response.bidId)
            .replace("\${AUCTION_SEAT_ID}", response.seatId)
            .replace("\${AUCTION_AD_ID}", bid.optString("adid"))
            .replace("\${AUCTION_CURRENCY}", response.currency)
            .replace("\${AUCTION_PRICE}", decimalFormat.format(clearingPrice))
            .replace("\${AUCTION_MBR}", decimalFormat.format(clearingPrice / if (response.price < 1e-5) 1.0 else response.price))
            .replace("\${AUCTION_LOSS}", String.format(Locale.ENGLISH, "%d", status))
    }

    @RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    fun getNetworkInfo(context: Context): String {
        // Cached result is reused for 60 seconds (60000 ms); an empty cache always forces a fresh
        // read. The timestamp is set before the read, so a failed read is also cached as
        // "&connected=problem" for the next minute.
        if (networkInfoCache.isNotEmpty() && networkInfoTime > System.currentTimeMillis() - 60000L) return networkInfoCache
        networkInfoTime = System.currentTimeMillis()
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The non-null assertion throws when there is no active network, which lands in the
            // catch and yields "&connected=problem".
            val activeNetwork = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo!!
            networkInfoCache = if (activeNetwork.type == ConnectivityManager.TYPE_WIFI) "&connected=wifi" else "&connected=gsm"
            networkInfoCache += when (tm.networkType) {
                (TelephonyManager.NETWORK_TYPE_GPRS), (TelephonyManager.NETWORK_TYPE_EDGE), (TelephonyManager.NETWORK_TYPE_CDMA),
                (TelephonyManager.NETWORK_TYPE_1xRTT), (TelephonyManager.NETWORK_TYPE_IDEN), -> "&network=2G"

                (TelephonyManager.NETWORK_TYPE_HSPA), (TelephonyManager.NETWORK_TYPE_EVDO_0), (TelephonyManager.NETWORK_TYPE_UMTS),
                (TelephonyManager.NETWORK_TYPE_EVDO_A), (TelephonyManager.NETWORK_TYPE_HSDPA), (TelephonyManager.NETWORK_TYPE_HSUPA),
                (TelephonyManager.NETWORK_TYPE_HSPAP), (TelephonyManager.NETWORK_TYPE_EVDO_B),
                (TelephonyManager.NETWORK_TYPE_EHRPD), -> "&network=3G"

                TelephonyManager.NETWORK_TYPE_LTE -> "&network=4G"
                else -> "&network=unknown"
            }
        } catch (e: Exception) {
            networkInfoCache = "&connected=problem"
        }
        return networkInfoCache
    }

    /**
     * Generates a random alphanumeric string of the specified length.
     *
     * @param length The length of the generated random string.
     * @return A randomly generated string containing lowercase letters (a-z) and digits (0-9).
     */
    fun randomString(length: Int): String {
        val allowedChars = ('a'..'z') + ('0'..'9')
        val random = SecureRandom()
        // Characters come from nextInt over the 36 allowed symbols.
        val stringBuilder = StringBuilder(length + 1)
        repeat(length) { i ->
            val randomIndex = random.nextInt(allowedChars.size)
            stringBuilder.append(allowedChars[randomIndex])
        }
        return stringBuilder.toString()
    }

    val demographicsJson: JSONObject
        get() {
            val demographics = JSONObject()
            val options = CAS.targetingOptions
            if (options.age > 0) {
                // Year of birth is estimated as current year minus age; age 0 or below omits it.
                demographics.put("yob", Calendar.getInstance()[Calendar.YEAR] - options.age)
            }
            // Gender codes: 1 is male, 2 is female; any other value omits the field.
            if (options.gender == 1) {
                demographics.put("gender", "M")
            } else if (options.gender == 2) {
                demographics.put("gender", "F")
            }
            return demographics
        }

    val locationJson: JSONObject
        get() {
            val location = JSONObject()
            val loc = CAS.targetingOptions.location
            if (loc != null) {
                location.put("lat", loc.latitude)
                    .put("lon", loc.longitude)
                    .put("accuracy", loc.accuracy)
                    .put("type", 1) // Bidding GPS Location source value
            }
            return location
        }

    fun checkStoragePermission(context: Context): Int {
        return try {
            // 1 when granted, 0 otherwise, including when the check itself throws.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 1 else 0
        } catch (e: Throwable) {
            logError("Check External storage permission", e)
            0
        }
    }

    /**
     * Get Device screen metrics
     * in this orientation.
     */
    fun getOrientedScreenSize(context: Context): Point {
        try {
            // Portrait returns (smaller, larger); any other orientation or a read failure swaps
            // them.
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                return Point(screenWidth, screenHeight)
            }
        } catch (e: Throwable) {
            logError("Get screen orientation", e)
        }
        // Landscape size, also used when the orientation cannot be read
        return Point(screenHeight, screenWidth)
    }

    fun getNetworkOperatorName(context: Context): String {
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Operator name is returned only for GSM phones, URL-encoded for use as a query value;
            // other phone types give "".
            if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                return URLEncoder.encode(telephonyManager.networkOperatorName, "UTF-8")
            }
        } catch (e: Exception) {
            logError("Get network operator name", e)
        }
        return ""
    }

    /**
     * Network class codes: 2 wifi, 4 2G, 5 3G, 6 4G, 3 other gsm, 0 unknown.
     */
    @SuppressLint("MissingPermission")
    fun getNetworkClass(context: Context): Int {
        val network: String
        try {
            network = getNetworkInfo(context)
            // Order matters: "wifi" is checked before the generation codes, and "gsm" last since
            // every cellular result contains it. "&connected=problem" and unknown networks map to
            // 0.
            if (network.contains("wifi")) return 2
            else if (network.contains("2G")) return 4
            else if (network.contains("3G")) return 5
            else if (network.contains("4G")) return 6
            else if (network.contains("gsm")) return 3
        } catch (e: Exception) {
            logError("Get network class", e)
        }
        return 0
    }

    /**
     * Send HTTP request to auction server
     *
     * @param url      Full URL with query parameters
     * @param listener For getting request responses or errors
     * @param net      Ad network name used in logs
     */
    @BinderThread
    fun sendWinLossRequest(url: String, listener: BiddingResponseListener?, net: String) {
        var connection: HttpURLConnection? = null
        try {
            val startTime = System.currentTimeMillis()
            if (isLoggingEnabled) logInfo("$net WinLoss call: $url")
            connection = URL(url).openConnection() as HttpURLConnection
            connection.apply {
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Accept-Charset", "UTF-8")
                setRequestProperty("Content-Language", "tr-TR")
            }
            // 204 and 200 both report success; an empty 200 body becomes an empty JSONObject.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_NO_CONTENT -> {
                    if (isLoggingEnabled) logInfo("biddingWinLossRequest no content response : ${HttpURLConnection.HTTP_NO_CONTENT}")
                    listener?.onBidResponse(JSONObject())
                }

                HttpURLConnection.HTTP_OK -> {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    if (isLoggingEnabled) logInfo("$net WinLoss response: $response")
                    listener?.onBidResponse(if (response.isEmpty()) JSONObject() else JSONObject(response))
                }

                else -> {
                    val message = "${System.currentTimeMillis() - startTime} ms Error:${connection.responseCode} ${connection.url}"
                    // A non-empty error body must be valid JSON, otherwise the JSONObject
                    // constructor throws into the catch and the listener gets the exception text
                    // instead.
                    val errorBody = readErrorStream(connection)
                    listener?.onBidError(
                        BiddingError(
                            connection.responseCode,
                            message,
                            errorBody
                                .takeIf { it.isNotEmpty() }
                                ?.let(::JSONObject)
                        )
                    )
                }
            }
        } catch (e: Exception) {
            logError("WinLose request", e)
            listener?.onBidError(BiddingError(e.toString()))
        } finally {
            // Runs on every path so the connection is released after success, error or exception.
            connection?.disconnect()
        }
    }

    fun applyRemoteData(context: Context, remoteData: AdsSettingsData) {
        remoteData.userIP?.let { userIP = it }
        remoteData.appName?.let { appName = it }
        appCategoriesJson = jsonArrayField(remoteData.appCategories, "cat")
        blockedCategoriesJson = jsonArrayField(remoteData.blockedAdCategories, "bcat")
        // Update privacy settings
        privacy = remoteData.privacy

        // Load app version
        appVersion = getRequiredProperty("Get app version") {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }
        // Everything above runs on every call so remote values stay current; the device-level
        // values below are read only once per process.
        if (initialized) return
        initialized = true

        userAgent = getRequiredProperty("Get user agent") { WebSettings.getDefaultUserAgent(context) }
        loadScreenMetrics(context)
        loadAdvertisingId(context)
        // A remote IP wins; the local interface scan runs only when none was supplied, and the
        // public lookup only when the scan also found nothing.
        if (userIP.isEmpty())
            loadLocalIp()
        if (userIP.isEmpty())
            try {
                // Runs off the calling thread so the network lookup does not block settings
                // application.
                Thread { GlobalIpFinder.find() }.start()
            } catch (t: Throwable) {
                logError("Call public API to find global IP", t)
            }
    }

    private fun loadAdvertisingId(context: Context) {
        try {
            advertisingId = SettingsLoader.readPref("advID")
            // A stored id is reused; otherwise it is fetched once and persisted. When limit ad
            // tracking is on, the id stays empty and nothing is stored.
            if (advertisingId.isEmpty()) {
                // Throws ClassNotFoundException when Play services ads identifier is absent,
                // sending control to the catch before the client is used.
                Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                AdvertisingIdClient.getAdvertisingIdInfo(context)?.takeIf { !it.isLimitAdTrackingEnabled }?.let { info ->
                    advertisingId = info.id
                    SettingsLoader.getPreferences()?.edit()?.putString("advID", info.id)?.apply()
                }
            }
        } catch (t: Throwable) {
            logError("Google Play services is not available in this device. " +
                    "CAS custom id should be used to become a tester instead of Google Advertising Id.", t)
        }
    }

    private fun loadLocalIp() {
        try {
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (inetAddress in Collections.list(networkInterface.inetAddresses)) {
                    if (!inetAddress.isLoopbackAddress) {
                        var inetIp: String = inetAddress.hostAddress
                        // Addresses without ':' are IPv4; private 192.168.x.x addresses are
                        // skipped, so a later non-loopback IPv4 overwrites earlier ones.
                        if (inetIp.indexOf(':') < 0) {
                            if (!inetIp.startsWith("192.168.")) userIP = inetIp
                        } else {
                            // Strips the IPv6 scope suffix, e.g. "fe80::1%wlan0" becomes
                            // "fe80::1", then uppercases it.
                            val scope = inetIp.indexOf('%')
                            if (scope >= 0) inetIp = inetIp.substring(0, scope)
                            userIPv6 = inetIp.uppercase(Locale.ENGLISH)
                        }
                        // Only leaves the current interface's address loop; the outer interface
                        // loop continues.
                        if (userIP.isNotEmpty() && userIPv6.isNotEmpty()) break
                    }
                }
            }
        } catch (e: Exception) {
            logError("Get IP Address", e)
        }
    }

    private fun loadScreenMetrics(context: Context) {
        try {
            val dm = context.resources.displayMetrics
            val realWidth = dm.widthPixels
            val realHeight = dm.heightPixels
            // Stores sides independent of current orientation: width is always the smaller side
            // and height the larger.
            if (realWidth < realHeight) {
                screenHeight = realHeight
                screenWidth = realWidth
            } else {
                screenHeight = realWidth
                screenWidth = realHeight
            }
            try {
                // Set before reading the layout so a failure in the config read still leaves class
                // 4 with the metrics already stored.
                screenSizeClass = 4
                val sl = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
                // Class 5 needs both an extra large layout and one of the listed densities; other
                // densities on extra large screens stay at 4.
                if (sl == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    when (dm.densityDpi) {
                        DisplayMetrics.DENSITY_MEDIUM -> screenSizeClass = 5
                        DisplayMetrics.DENSITY_HIGH -> screenSizeClass = 5
                        DisplayMetrics.DENSITY_DEFAULT -> screenSizeClass = 5
                        DisplayMetrics.DENSITY_TV -> screenSizeClass = 5
                        DisplayMetrics.DENSITY_XHIGH -> screenSizeClass = 5
                    }
                }
            } catch (t: Throwable) {
                logError("Get Screen config metrics", t)
            }
        } catch (t: Throwable) {
            // Reset to minimal size when display metrics cannot be read
            screenSizeClass = 1
            // Zero sizes make getOrientedScreenSize return (0, 0) after a metrics failure.
            screenWidth = 0
            screenHeight = 0
            logError("Get Display metrics", t)
        }
    }
}
