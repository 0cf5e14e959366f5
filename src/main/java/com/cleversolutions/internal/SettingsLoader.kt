/*
 * Resolves the ad mediation settings for a manager ID and keeps them current. loadSettings returns
 * a value at once. It uses the cached server reply in the app cache directory, else a bundled raw
 * JSON resource, else an empty object marked as not current. In test mode it returns generated
 * demo settings instead. loadRemote then fetches fresh settings over HTTP with an
 * If-Modified-Since date, passes the parsed result or null to the manager's updateSettings, and
 * schedules delayed retries on the IO handler when offline or on error replies. SharedPreferences,
 * keyed by a per-manager suffix, hold the last load time and the server's Last-Modified value; the
 * one-hour age check on that time decides whether cached data counts as current.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.MediationManagerImpl
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

internal object SettingsLoader {

    private const val PREF_NAME = "com.cleversolutions.ads.file"

    /**
     * Each suffix gets its own cache file, and an empty manager ID gives the bare name "CASdata".
     */
    private fun cacheFile(context: Context, prefSuffix: String) = File(context.cacheDir, "CASdata$prefSuffix")

    // Loading timeout depends on the loading mode
    val timeout get() = when (CAS.settings.loadingMode) {
        // Values are milliseconds, from 20,000 for FastestRequests up to 120,000 for
        // HighestPerformance; any other mode gets 50,000. The getter re-reads the mode on every
        // access, so a changed mode takes effect on the next read.
        LoadingManagerMode.FastestRequests -> 20L * 1000
        LoadingManagerMode.FastRequests -> 35L * 1000
        LoadingManagerMode.HighPerformance -> 70L * 1000
        LoadingManagerMode.HighestPerformance -> 2L * 60L * 1000
        else -> 50L * 1000
    }
    var managerKey: String? = null
    val lastRequestTime = AtomicLong(0L)

    /**
     * Any failure while getting the context or the preferences is logged and turned into null, so
     * readPref then returns an empty string.
     */
    fun getPreferences(): SharedPreferences? {
        return try {
            getPreferencesFor(ServiceContext.context)
        } catch (e: Throwable) {
            Log.e("CAS", "Catch :${e.javaClass.name}", e)
            null
        }
    }

    fun getPreferencesFor(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * An empty result means either no stored value or no reachable preferences; callers cannot
     * tell the two apart.
     */
    fun readPref(key: String): String {
        return getPreferences()?.getString(key, "") ?: ""
    }

    /**
     * The suffix is the ID length followed by its last character in lower case, e.g. "abc" gives
     * "3c". IDs of equal length that end in the same letter share one suffix, and so share one
     * cache file and one set of preference keys.
     */
    fun buildPrefSuffix(managerId: String): String {
        return if (managerId.isEmpty()) ""
        else "${managerId.length}${managerId.last().lowercaseChar()}"
    }

    private fun isUpdateDue(prefSuffix: String): Boolean {
        // Server update disabled by metadata
        if (AdapterRegistry.config?.get("disableServerUpdate") == "1") {
            return false
        }

        // A missing or non-numeric stored time counts as due, so a first run or an unreadable
        // value always asks for an update.
        val lastTimeStr = readPref("adsremotelasttime" + prefSuffix)
        val lastTime: Long
        if (lastTimeStr.isEmpty())
            return true

        try {
            lastTime = lastTimeStr.toLong()
        } catch (e: Throwable) {
            return true
        }
        // Next update after 1 hour
        val requestUpdateTime = lastTime + 60 * 60000
        // Example: a load saved at 1,000,000 ms becomes due once the clock passes 4,600,000 ms,
        // one hour (3,600,000 ms) later.
        return requestUpdateTime < System.currentTimeMillis()
    }

    /**
     * Records the current time in milliseconds as the last load time, and the server's
     * Last-Modified value when one is given. loadRemote calls it after a 304 reply and after
     * reading a 200 body.
     */
    private fun saveLoadTimestamp(prefSuffix: String, modifiedDate: String?) {
        try {
            val prefs = getPreferences() ?: return
            val editor = prefs.edit() ?: return
            editor.putString("adsremotelasttime$prefSuffix", System.currentTimeMillis().toString())
            // With a null date, the previously stored Last-Modified value is kept, which is what
            // the 304 path relies on.
            if (modifiedDate != null)
                editor.putString("CASmodified$prefSuffix", modifiedDate)
            // apply() writes in the background, so a read straight after may still see the old
            // values in memory only if another process shares the file.
            editor.apply()
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Save loaded data timestamp:${e.javaClass.name}", e)
        }
    }

    /**
     * Inside with(context), this is the context. The result is never null: cache first, then raw
     * resource, then an empty object.
     */
    fun loadSettings(context: Context, managerId: String): AdsSettingsData = with(context) {
        if (AdapterRegistry.testMode == true) {
            return createDemoSettings()
        }

        val prefSuffix = buildPrefSuffix(managerId)

        // First try loading from cache
        var data = readCachedSettings(this, prefSuffix)

        // If cache not exist try raw resources
        if (data == null) {
            data = readRawSettings(this, prefSuffix)
        }

        if (data == null) {
            // actual = false marks these empty defaults as needing a server load.
            data = AdsSettingsData()
            data.actual = false
        }
        return data
    }

    /**
     * Returns null when the file is missing, unreadable or unparsable, which makes loadSettings
     * fall through to the raw resource.
     */
    fun readCachedSettings(context: Context, prefSuffix: String): AdsSettingsData? {
        return try {
            val file = cacheFile(context, prefSuffix)
            if (!file.exists()) {
                return null
            }

            val data = parseSettings(file.readText())
            if (data != null) {
                // Cached data counts as current only while the last load time is less than an hour
                // old.
                data.actual = !isUpdateDue(prefSuffix)
            }
            data
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Read data from cache:${e.javaClass.name}", e)
            null
        }
    }

    /**
     * Tries the per-manager resource "cas_settings<suffix>" first and falls back to the plain
     * "cas_settings" resource.
     */
    fun readRawSettings(applicationContext: Context, prefSuffix: String): AdsSettingsData? {
        try {
            val res = applicationContext.resources ?: return null
            var resId = res.getIdentifier("cas_settings$prefSuffix", "raw", applicationContext.packageName)
            if (resId == Resources.ID_NULL) {
                resId = res.getIdentifier("cas_settings", "raw", applicationContext.packageName)
            }
            if (resId == Resources.ID_NULL) {
                // Throwing here sends a missing resource and an unparsable one to the same
                // not-found log below, instead of the generic catch.
                throw Resources.NotFoundException()
            }
            val inputStream = res.openRawResource(resId)
            val data = parseSettings(inputStream.reader().use { it.readText() }) ?: throw Resources.NotFoundException()
            // Bundled data is always marked not current and drops the waterfall name, user IP,
            // privacy value and ANR setting (set to -1), so these come only from a server reply.
            data.apply {
                waterfallName = null
                actual = false
                userIP = null // IP from local file off
                privacy = null
                collectANR = -1
            }
            return data
        } catch (e: Resources.NotFoundException) {
            Log.e("CAS", "Settings res/raw/cas_settings$prefSuffix.json not found!\n" +
                    "Read WIKI page for details: https://docs.example/wiki/Project-Setup#add-own-settings-file")
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Failed to read res/raw/cas_settings$prefSuffix.json:${e.javaClass.name}", e)
        }
        return null
    }

    /**
     * An empty string yields null without logging. Every parsed result passes through
     * addEndlessProvider before it is returned.
     */
    private fun parseSettings(fileResult: String): AdsSettingsData? {
        if (fileResult.isEmpty()) {
            return null
        }

        return try {
            Gson().fromJson(fileResult, AdsSettingsData::class.java).apply {
                addEndlessProvider(this)
            }
        } catch (e: NumberFormatException) {
            Log.e("CAS", "Catch :${e.javaClass.name}", e)
            // Number format errors get a fixed label; any other failure is reported by its
            // exception class name.
            CASAnalytics.logError("Waterfall", "ReadData", "NumberFormatException")
            null
        } catch (e: Throwable) {
            Log.e("CAS", "Catch :${e.javaClass.name}", e)
            CASAnalytics.logError("Waterfall", "ReadData", e.javaClass.simpleName)
            null
        }
    }

    /**
     * Without the "demoMediation" config flag, only the two AdMob fields are set and the provider
     * lists stay at their defaults.
     */
    fun createDemoSettings(): AdsSettingsData {
        val data = AdsSettingsData()
        data.admob_app_id = "ca-app-pub-0000000000000000~0000000000"
        data.admob_app_open_ad = "ca-app-pub-0000000000000000/0000000000"
        if (AdapterRegistry.config?.get("demoMediation") == "1") {
            val networks = AdNetwork.values()
            if (AdapterRegistry.config?.get("reverseMediation") != null)
                // With "reverseMediation" present in the config, whatever its value, the network
                // order is reversed before the providers are built.
                networks.reverse()
            data.providers = Array(networks.size) { index ->
                MediationInfoData(networks[index], "1", "DEMO")
            }
            // Every ad type gets the same list of all provider indices in order, e.g. [0, 1, 2]
            // for three networks.
            data.banner = IntArray(data.providers.size) { it }
            data.interstitial = data.banner
            data.rewarded = data.banner
            // The eCPM is parsed from text built as "0.00" plus (count − index). For three
            // providers this gives 0.003, 0.002 and 0.001.
            data.bEcpm = FloatArray(data.providers.size) { "0.00${data.providers.size - it}".toFloat() }
            data.iEcpm = data.bEcpm
            data.rEcpm = data.bEcpm
            addEndlessProvider(data)
        }
        return data
    }

    /**
     * Returns null for an empty manager ID or when the URL cannot be built. Query values are
     * appended as they are.
     */
    fun buildSettingsUrl(managerId: String, enabledAdTypes: Int): URL? {
        if (managerId.isEmpty()) {
            Log.e("CAS", "Failed to read the current App Bundle " +
                    "and the identifier cannot be empty for initialization.")
            CASAnalytics.logError("Waterfall", "BuildURL", "EmptyID")
            return null
        }
        // hash = md5(bundle + platform + salt)
        val urlBuilder = StringBuilder("https://settings.example/config.php")
            .append("?platform=0")
            .append("&bundle=").append(managerId)
            .append("&hash=").append(md5Hex("${managerId}0HASH_SALT_PLACEHOLDER"))
            .append("&lang=").append(Locale.getDefault().getDisplayLanguage(Locale("en")))
            .append("&sdk=").append(2501)
        // If package info cannot be read, the error is logged and the URL is still built, just
        // without appV or appDev.
        try {
            val context = ServiceContext.context
            val packageName = context.packageName
            val packageManager = context.packageManager

            val versionName = packageManager.getPackageInfo(packageName, 0).versionName
            urlBuilder.append("&appV=").append(versionName)

            // API 30 and above use getInstallSourceInfo; older releases use the deprecated
            // getInstallerPackageName.
            try {
                val installerPackageName =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        packageManager.getInstallSourceInfo(packageName).installingPackageName
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getInstallerPackageName(packageName)
                    }
                // appDev=1 is sent when there is no installer or when the installer is neither of
                // the two listed store packages.
                if (installerPackageName == null) {
                    if (AdapterRegistry.isNativeDebugMode)
                        Log.v("CAS", "Request server: App InstallerPackageName is empty")
                    urlBuilder.append("&appDev=1")
                } else if (installerPackageName != "com.android.vending"
                    && installerPackageName != "com.google.android.feedback"
                ) {
                    if (AdapterRegistry.isNativeDebugMode)
                        Log.v("CAS", "Request server: App installed not from Market: $installerPackageName")
                    urlBuilder.append("&appDev=1")
                }
            } catch (e: Throwable) {
                if (AdapterRegistry.isNativeDebugMode)
                    Log.v("CAS", "Request server: App installingPackageName not found")
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catch :${e.javaClass.name}", e)
        }

        // Send installed mediation networks
        val activityNets = AdapterRegistry.getActiveMask()
        // The mask of installed mediation adapters comes from AdapterRegistry and is sent as is.
        if (AdapterRegistry.isNativeDebugMode)
            Log.v("CAS", "Mediation ad detected: $activityNets")
        urlBuilder.append("&nets=").append(activityNets)

        urlBuilder.append("&adTypes=").append(enabledAdTypes)

        val settings = CAS.settings
        val pluginName = settings.pluginPlatformName
        // The framework value is sent only when a plugin platform name is set, formatted as
        // name_version.
        if (!pluginName.isNullOrEmpty()) {
            urlBuilder.append("&framework=").append(settings.pluginPlatformName)
                .append("_").append(settings.pluginPlatformVersion)
        }

        // Send user age restriction
        urlBuilder.append("&coppa=").append(settings.taggedAudience)

        // A malformed URL string is logged and gives null rather than an exception.
        return try {
            URL(urlBuilder.toString())
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Remote URL:${e.javaClass.name}", e)
            null
        }
    }

    /**
     * Returns false only when the load is postponed because a resume check is pending or there is
     * no network. Every other path returns true after updateSettings has been called: with parsed
     * data on a 200 reply, otherwise with null.
     */
    fun loadRemote(manager: MediationManagerImpl, url: URL): Boolean {
        if (ServiceContext.resumeCheckPending || !CASHandler.isNetworkConnected()) {
            if (AdapterRegistry.isNativeDebugMode)
                Log.d("CAS", "Initialization delayed due to lack of internet and resume manager.")
            // In the postponed case, the retry runs again after 2,000 ms and updateSettings is not
            // called.
            scheduleRemoteLoad(manager, 2000L, url)
            return false
        } else if (AdapterRegistry.config?.get("disableServerUpdate") == "1") {
            Log.w("CAS", "LoadRemote: Server Update disabled by metadata")
            // With server updates disabled, the manager gets null right away and no request is
            // made.
            manager.updateSettings(null)
            return true
        } else if (AdapterRegistry.isNativeDebugMode) {
            Log.d("CAS", "LoadRemote: Begin update")
        }

        try {
            val prefSuffix = buildPrefSuffix(manager.managerID)

            // setFollowRedirects is a static setting, so it applies to every HttpURLConnection in
            // the process.
            HttpURLConnection.setFollowRedirects(true)
            val connection = url.openConnection() as HttpURLConnection
            try {
                // Check cache exist
                val prefs = getPreferences()
                if (prefs != null) {
                    val lastFileDate = prefs.getString("CASmodified$prefSuffix", null)
                    // The date is sent only when the cache file still exists, so a 304 reply
                    // always has local data to fall back on.
                    if (lastFileDate != null && cacheFile(ServiceContext.context, prefSuffix).exists()) {
                        // Send cached modified date
                        connection.setRequestProperty("If-Modified-Since", lastFileDate)
                    }
                }
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Try set 'If Modified Since' header:${e.javaClass.name}", e)
            }
            try {
                // Connect and read each time out after 30,000 ms; a timeout surfaces as
                // SocketTimeoutException below.
                connection.setRequestProperty("Connection", "close")
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                connection.requestMethod = "GET"
                connection.connect()

                val responseCode = connection.responseCode
                if (AdapterRegistry.isNativeDebugMode)
                    Log.d("CAS", "LoadRemote: response code $responseCode")

                when {
                    responseCode == HttpURLConnection.HTTP_NOT_MODIFIED -> {
                        // Last modified date is relevant
                        if (AdapterRegistry.isNativeDebugMode)
                            Log.d("CAS", "LoadRemote: Not modified and use local version")
                        // After a 304 only the load time is refreshed. The branch then leaves the
                        // when, and execution reaches updateSettings(null) at the end of the
                        // method.
                        saveLoadTimestamp(prefSuffix, null)
                    }
                    responseCode != HttpURLConnection.HTTP_OK -> {
                        Log.e("CAS", "LoadRemote: failed with error: $responseCode")
                        CASAnalytics.logError("Waterfall", "LoadData", "Response: $responseCode")
                        // if is first response try again after 1 min else try again after 5 min
                        val tryLoadRemoteAgain: Long = if (manager.settingsData.providers.isEmpty()) {
                            60000L
                        } else {
                            5 * 60000L
                        }
                        scheduleRemoteLoad(manager, tryLoadRemoteAgain, url)
                    }
                    else -> {
                        val fileStream: ByteArrayOutputStream
                        val fileResult = connection.inputStream.use { inputStream ->
                            fileStream = ByteArrayOutputStream(8192.coerceAtLeast(inputStream.available()))
                            try {
                                // If the copy breaks with these two exceptions, the bytes read so
                                // far are kept and parsed.
                                inputStream.copyTo(fileStream)
                            } catch (e: ArrayIndexOutOfBoundsException) {
                                Log.e("CAS", "Catch LoadRemote:${e.javaClass.name}", e)
                            } catch (e: EOFException) {
                                Log.e("CAS", "Catch LoadRemote:${e.javaClass.name}", e)
                            }
                            fileStream.toByteArray()
                        }

                        val stringResult = fileResult.toString(Charsets.UTF_8).trim()
                        // The timestamp and Last-Modified are saved before parsing, so they are
                        // updated even if the body fails to parse.
                        saveLoadTimestamp(prefSuffix, connection.getHeaderField("Last-Modified"))

                        val data = parseSettings(stringResult)
                        manager.updateSettings(data)

                        // Only a successfully parsed reply replaces the cache file, and it writes
                        // the raw bytes, not the trimmed string.
                        if (data != null)
                            saveRemoteToCache(fileStream, prefSuffix)
                        return true
                    }
                }
            } finally {
                // The disconnect runs on every path out of the inner block, including the early
                // return and thrown exceptions.
                connection.disconnect()
            }
        } catch (e: NoRouteToHostException) {
            Log.e("CAS", "Catch LoadRemote:${e.javaClass.name}", e)
            CASAnalytics.logError("Waterfall", "LoadData", "NoRouteToHost")
        } catch (e: UnknownHostException) {
            Log.e("CAS", "Catch LoadRemote:${e.javaClass.name}", e)
            CASAnalytics.logError("Waterfall", "LoadData", "Unknown host")
        } catch (e: SocketTimeoutException) {
            Log.e("CAS", "Catch LoadRemote:${e.javaClass.name}", e)
        } catch (e: SSLHandshakeException) {
            // This catch must stay ahead of the SSLException one, because SSLHandshakeException is
            // its subclass and would otherwise never reach here.
            Log.e("CAS", "Catch LoadRemote:${e.javaClass.name}", e)
            CASAnalytics.logError("Waterfall", "LoadData", "SSLHandshakeException")
        } catch (e: SSLException) {
            CASAnalytics.logError("Waterfall", "LoadData", "SSLException")
        } catch (e: ConnectException) {
            Log.e("CAS", "Catch LoadRemote:${e.javaClass.name}", e)
            var errorMessage = e.message ?: ""
            if (errorMessage.isEmpty()) {
                errorMessage = "Failed to connect"
            } else if (errorMessage.contains("Failed to connect")) {
                // Example: a message containing "/192.168." is reported as "Failed to connect to
                // Local"; any other message containing "Failed to connect" is reported as "Failed
                // to connect to Remote".
                errorMessage = if (errorMessage.contains("/192.168."))
                    "Failed to connect to Local" else "Failed to connect to Remote"
            }
            CASAnalytics.logError("Waterfall", "LoadData", errorMessage)
        } catch (e: IOException) {
            // The more specific network exceptions above are IOException subclasses, so they must
            // stay before this catch.
            Log.e("CAS", "Catch LoadRemote:${e.javaClass.name}", e)
            CASAnalytics.logError("Waterfall", "LoadData", e.javaClass.simpleName)
        } catch (e: Throwable) {
            Log.e("CAS", "Catch LoadRemote:${e.javaClass.name}", e)
            val errorReason = e.toString()
            if (errorReason.isEmpty()) {
                CASAnalytics.logError("Waterfall", "LoadData", e.javaClass.simpleName)
            } else {
                // Everything except letters, digits, spaces, colons, dots and slashes is removed
                // before reporting, e.g. "X: a_b" becomes "X: ab".
                CASAnalytics.logError("Waterfall", "LoadData", errorReason.replace("[^a-zA-Z0-9 :./]".toRegex(), ""))
            }
        }
        // Reached after a 304, after a non-200 reply and after any caught exception, so the
        // manager is always notified even when no new data arrived.
        manager.updateSettings(null)
        return true
    }

    /**
     * The same URL is reused for the retry, so settings such as the adTypes value are not rebuilt.
     */
    private fun scheduleRemoteLoad(manager: MediationManagerImpl, delayMillis: Long, url: URL) {
        CASHandler.postIO(delayMillis, RemoteLoadTask(WeakReference(manager), url))
    }

    /**
     * Holds the manager weakly so a pending retry does not keep it alive. If the manager has
     * already been collected, run() does nothing.
     */
    private class RemoteLoadTask(
        private val manager: WeakReference<MediationManagerImpl>,
        private val url: URL
    ) : Runnable {
        override fun run() {
            manager.get()?.let { loadRemote(it, url) }
        }
    }

    /**
     * Logs which privacy regulation the settings apply to the app: "gdpr", "ccpa", "coppa",
     * or all of them when null.
     */
    fun applyPrivacyPolicy(privacy: String?) {
        // This only writes a debug log; no setting is changed here.
        DebugLog.d("Privacy policy by remote settings: ${privacy ?: "all"}")
    }

    /**
     * Any write failure is only logged, so an older cache file, or none, may remain.
     */
    private fun saveRemoteToCache(stream: ByteArrayOutputStream, prefSuffix: String) {
        try {
            cacheFile(ServiceContext.context, prefSuffix).outputStream().use {
                stream.writeTo(it)
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Save remote data to cache:${e.javaClass.name}", e)
        }
    }

    /**
     * Skips everything when allow_endless is 0. Otherwise, if a "PSVTarget" provider is listed in
     * an ad type's index array, it appends one extra "PSVTarget" entry and adds its index to each
     * such type.
     */
    private fun addEndlessProvider(settingsData: AdsSettingsData) {
        if (settingsData.allow_endless == 0) {
            return
        }
        var hasPowerTarget = false
        var bannerContains = false
        var interstitialContains = false
        var rewardedContains = false

        settingsData.providers.forEachIndexed { index, data ->
            if (data?.net == "PSVTarget") {
                // Each flag is set once, so several PSVTarget providers still lead to a single
                // appended entry.
                if (!bannerContains && index in settingsData.banner) {
                    bannerContains = true
                    hasPowerTarget = true
                }
                if (!interstitialContains && index in settingsData.interstitial) {
                    interstitialContains = true
                    hasPowerTarget = true
                }
                if (!rewardedContains && index in settingsData.rewarded) {
                    rewardedContains = true
                    hasPowerTarget = true
                }
            }
        }

        if (hasPowerTarget) {
            // Example: with four providers, where banner is [0, 2], interstitial is [1] and a
            // PSVTarget sits at index 2, the new entry gets index 4 and banner becomes [0, 2, 4].
            // Interstitial and rewarded are unchanged.
            val endlessIndex = settingsData.providers.size
            settingsData.providers += MediationInfoData("PSVTarget",
                "Endless", "", 1)
            if (bannerContains) {
                settingsData.banner += endlessIndex
            }
            if (interstitialContains) {
                settingsData.interstitial += endlessIndex
            }
            if (rewardedContains) {
                settingsData.rewarded += endlessIndex
            }
        }
    }

    /**
     * Produces 32 lowercase hex characters, two for each of the 16 digest bytes. The input is
     * encoded with the platform default charset.
     */
    fun md5Hex(data: String): String {
        val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")
        val array = messageDigest.digest(data.toByteArray())
        val hexDigits = "0123456789abcdef".toCharArray()
        val result = StringBuilder(array.size * 2)
        // The mask removes the sign extension from toInt. For byte -1, shr 4 still gives -1, and
        // "and 0x0f" turns that into 15, which becomes "f".
        for (b in array) {
            // Get the upper 4 bits
            result.append(hexDigits[b.toInt() shr 4 and 0x0f])
            // Get the lower 4 bits
            result.append(hexDigits[b.toInt() and 0x0f])
        }
        return result.toString()
    }

    /**
     * Returns a message containing the upper-case MD5 of the device's ANDROID_ID, or a failure
     * message with the exception text; it never throws.
     */
    @SuppressLint("HardwareIds")
    fun getTestDeviceId(context: Context): String {
        return try {
            // If this class lookup fails, the method returns the failure message instead of trying
            // to read the ID.
            Class.forName("android.provider.Settings\$Secure")
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID)
            "To get test ads on this device, set \"" + md5Hex(androidId).uppercase(Locale.getDefault()) + "\""
        } catch (th: Throwable) {
            "Get Device ID failed: $th"
        }
    }
}
