/*
 * Writes an integration report to Logcat under one tag: core version, device test id, bundled
 * settings file checks, permission status, a check for a newer release, and SDK and adapter
 * version checks for each network. run() performs these steps in order on the calling thread,
 * except the release check, which starts its own thread, so its warning can appear after the
 * network lines. Every version comparison goes through isNewerVersion, which compares
 * dot-separated numeric parts. Nothing is returned or changed; each result is only a log line.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.adapters.NetworkAdapters
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import java.net.HttpURLConnection
import java.net.URL

/**
 * CAS core version.
 */
internal const val CORE_VERSION = "2.5.1"

/**
 * True when the dot-separated [version] is above [other], comparing each part as a number:
 * "2.10.0" is newer than "2.5.1". A part that is not a number counts as 0.
 */
internal fun isNewerVersion(version: String, other: String): Boolean {
    // Splitting "2.5.x" gives [2, 5, 0], because the non-numeric part becomes 0.
    val parts = version.split('.').map { it.toIntOrNull() ?: 0 }
    val otherParts = other.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(parts.size, otherParts.size)) {
        // A missing trailing part counts as 0, so "2.5" and "2.5.0" compare equal and the result
        // is false.
        val difference = parts.getOrElse(i) { 0 } - otherParts.getOrElse(i) { 0 }
        if (difference != 0) return difference > 0
    }
    return false
}

internal class IntegrationHelper(
    private val activity: Activity
) : Runnable {

    private val tag = "CASIntegrationHelper"

    private fun logMediationVersions() {
        Log.i(tag, "--------------- Mediation Networks ---------------")
        // Minimal adapter versions supported by this core version
        val adaptersPV = mapOf(
            "Chartboost" to "8.2.1.1",
            "Kidoz" to "8.9.2.3",
            "StartApp" to "4.8.10.0",
            "Mintegral" to "15.7.11.0",
        )
        // networkName stays the key for adapter lookups and adaptersPV; networkDesc only changes
        // the text that is logged.
        for (networkName in AdNetwork.values()) {
            var networkDesc = networkName
            if (networkName == "PSVTarget") {
                networkDesc = "CrossPromo"
            }
            try {
                // A null availability skips the network without any log line, while false logs it
                // as missing.
                val isAvailable = NetworkAdapters.isActivityAvailable(networkName) ?: continue
                if (!isAvailable) {
                    Log.w(tag, ">> [ $networkDesc ] - SDK MISSING")
                    continue
                }
                val adapter = NetworkAdapters.createAdapter(networkName) ?: continue
                val currentSDK: String = adapter.getVersionAndVerify()
                val verifiedSDK = adapter.getRequiredVersion()
                // Versions are compared part by part as numbers. An empty required version always
                // counts as verified.
                if (verifiedSDK.isNotEmpty() && isNewerVersion(verifiedSDK, currentSDK)) {
                    Log.e(
                        tag, ">> [ $networkDesc ]: $currentSDK - NOT VERIFIED\n" +
                                "The SDK may not work correctly with the current CAS version.\n" +
                                "Recommended version: $verifiedSDK"
                    )
                } else {
                    Log.i(tag, ">> [ $networkDesc ]: $currentSDK - VERIFIED")
                }
                // Only networks with an entry in adaptersPV get their adapter version checked
                // against the minimum.
                adaptersPV[networkName]?.let { adapterPV ->
                    val currentPV: String = adapter.getAdapterVersion()
                    if (isNewerVersion(adapterPV, currentPV)) {
                        Log.e(
                            tag, "== [ $networkDesc Adapter ]: $currentPV - NOT VERIFIED\n" +
                                    "The Adapter is not supported by the current CAS version.\n" +
                                    "Please use version $adapterPV of the adapter."
                        )
                    } else {
                        Log.i(tag, "== [ $networkDesc Adapter ]: $currentPV - VERIFIED")
                    }
                }
            } catch (error: Throwable) {
                // A ClassNotFoundException means the network's classes are absent and is logged as
                // MISSING. Any other throwable from the version calls is logged as NOT VERIFIED,
                // and the loop moves on to the next network.
                error.takeIf { it is ClassNotFoundException }?.let {
                    Log.w(tag, ">> [ $networkDesc ] - MISSING")
                } ?: Log.w(tag, ">> [ $networkDesc ] - NOT VERIFIED")
            }
        }
    }

    /**
     * The current manager's suffix is checked first and remembered, so the preferences loop does
     * not check the same file again.
     */
    private fun verifySettingsFiles(context: Context) {
        var selectedManagerSuffix: String? = null
        // Verify file for current initialized manager id if available
        CAS.manager?.let {
            // Build settings file suffix by manager id
            val managerSuffix = SettingsLoader.buildPrefSuffix(it.managerID)
            selectedManagerSuffix = managerSuffix
            verifySettingsFile(context, managerSuffix)
        }
        // Verify files for other managers that has information of saved settings data
        val preferences = SettingsLoader.getPreferencesFor(context) ?: return
        for (key in preferences.all.keys) {
            // Key that marks saved settings data of a manager in local SharedPreferences
            if (key.startsWith("adsremotelasttime")) {
                // Settings file suffix follows the key prefix
                val managerSuffix = key.substring(17)
                if (selectedManagerSuffix != managerSuffix) {
                    verifySettingsFile(context, managerSuffix)
                }
            }
        }
    }

    private fun verifySettingsFile(context: Context, managerSuffix: String) {
        val data = SettingsLoader.readRawSettings(context, managerSuffix)
        if (data == null) {
            Log.e(
                tag,
                "Settings 'res/raw/cas_settings${managerSuffix}.json' not found!\n" +
                        "Read WIKI page for details: https://github.com/sample-vendor/sample-sdk/wiki/Project-Setup#add-own-settings-file"
            )
        } else {
            val cachedData = SettingsLoader.readCachedSettings(context, managerSuffix)
            // The bundled file is reported as stale only when it lists at least three fewer
            // providers than the cached copy. For example, 10 bundled against 13 cached warns (10
            // < 11), but 11 against 13 does not.
            if (cachedData != null && data.providers.size < cachedData.providers.size - 2) {
                Log.w(
                    tag,
                    "Your 'res/raw/cas_settings${managerSuffix}.json' file is out of date and you are missing out on a lot of revenue opportunities!\n" +
                            "Please get and put new version of file in application res/raw folder."
                )
            }
        }
    }

    private fun logPermissions() {
        Log.i(tag, "--------------- Permissions ---------------")
        val permissions = arrayOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_WIFI_STATE",
            "android.permission.VIBRATE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )
        val manager = this.activity.packageManager
        val packageName = this.activity.packageName
        for (permission in permissions) {
            // This only reads the current grant state for the app's own package; it does not
            // request anything.
            val granted =
                (manager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED)
            Log.i(tag, ">> $permission - ${if (granted) "VERIFIED" else "MISSING"}")
        }
    }

    private fun checkLatestVersion() {
        // The request runs on its own thread, so it does not block the SDK's worker for up to the
        // two 15 s timeouts.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val url =
                    URL("https://api.github.com/repos/sample-vendor/sample-sdk/releases/latest")
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                val json =
                    connection.inputStream.use { it.reader(Charsets.UTF_8).readText() }
                // The tag is found by a plain text search rather than a JSON parser.
                val substring = "tag_name\":\""
                val beginIndex = json.indexOf(substring)
                // If the marker is absent, indexOf returns -1 and no comparison or warning
                // happens.
                if (beginIndex > 0) {
                    val endIndex = json.indexOf("\"", beginIndex + substring.length + 1)
                    // The version is the text between the marker and the next quote, for example
                    // "2.6.0" from tag_name":"2.6.0".
                    val latestSDK = json.substring(beginIndex + substring.length, endIndex)
                    if (isNewerVersion(latestSDK, CORE_VERSION)) {
                        Log.w(
                            tag,
                            "Your CAS SDK is out of date and you are missing out on a lot of revenue opportunities!\n" +
                                    "You can find our latest SDK $latestSDK on GitHub:\n" +
                                    "https://github.com/sample-vendor/sample-sdk/releases"
                        )
                    }
                }
            } catch (error: Throwable) {
                Log.e(tag, "Get latest version CAS", error)
            } finally {
                // This runs on both success and failure. The connection is still null if building
                // the URL or opening it threw.
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Steps run in this order, but checkLatestVersion returns at once, so its result is logged
     * whenever the network request finishes.
     */
    @SuppressLint("HardwareIds")
    override fun run() {
        Log.i(tag, "Verifying Integration:")
        Log.i(tag, "Core version: $CORE_VERSION")
        // Device hardware id
        Log.i(tag, SettingsLoader.getTestDeviceId(activity))
        verifySettingsFiles(activity)
        logPermissions()
        checkLatestVersion()
        logMediationVersions()
    }
}
