/*
 * Logs an integration report when run: device info, then the settings files for the current
 * manager and for each cached remote-settings id, the app's permissions, a check for a newer
 * release, and last the version status of each known mediation network and its adapter. Every
 * check only writes to the log and changes nothing. The network checks are isolated per network,
 * so a failure marks only that network and the loop goes on.
 */
package com.cleversolutions.internal

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.cleversolutions.adapters.AdapterRegistry
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS

import java.net.HttpURLConnection
import java.net.URL

internal class IntegrationVerifier(private val activity: Activity) : Runnable {

    private val tag = "CASIntegrationHelper"

    private fun verifyMediationNetworks() {
        Log.i(tag, "--------------- Mediation Networks ---------------")
        // Minimum adapter versions keyed by the names AdNetwork.values() yields; networks not
        // listed here get no adapter-version check.
        val recommended = mapOf(
            "Kidoz" to "8.9.2.4",
            "StartApp" to "4.8.11.0",
            "Mintegral" to "15.7.21.0",
            "Pangle" to "3.9.0.4",
            "Smaato" to "21.6.3.0"
        )
        AdNetwork.values().forEach {
            // The name PSVTarget is logged as CrossPromo; every other name is logged as it stands.
            val networkName = if (it == "PSVTarget") "CrossPromo" else it

            try {
                val state = AdapterRegistry.isSdkAvailable(it)
                // A null state skips the network silently, false logs it as missing, and only true
                // goes on to the version checks.
                if (state == null) {
                    return@forEach
                } else if (state == false) {
                    Log.w(tag, ">> [ $networkName ] - SDK MISSING")
                    return@forEach
                }
                var requiredAdapterVersion: String? = null

                val adapter = AdapterRegistry.createAdapter(it)
                if (adapter != null) {
                    val version = adapter.versionAndVerify
                    val required = adapter.requiredVersion
                    // Compared part by part as numbers; an empty required version skips the check.
                    if (required.isNotEmpty() && isNewerVersion(required, version)) {
                        Log.e(
                            tag, ">> [ $networkName ]: $version - NOT VERIFIED\n" +
                                    "The SDK may not work correctly with the current CAS version.\n" +
                                    "Recommended version: $required"
                        )
                    } else {
                        Log.i(tag, ">> [ $networkName ]: $version - VERIFIED")
                    }
                    requiredAdapterVersion = recommended[it]
                    if (requiredAdapterVersion != null) {
                        val adapterVersion = adapter.adapterVersion
                        // Logged as NOT VERIFIED when the listed version is judged newer than the
                        // adapter's, by the same comparison as the SDK check.
                        if (isNewerVersion(requiredAdapterVersion, adapterVersion)) {
                            Log.e(
                                tag, "== [ $networkName Adapter ]: $adapterVersion - NOT VERIFIED\n"
                                        + "The Adapter is not supported by the current CAS version.\n"
                                        + "Please use version $requiredAdapterVersion of the adapter."
                            )
                        } else {
                            Log.i(tag, "== [ $networkName Adapter ]: $adapterVersion - VERIFIED")
                        }
                    }
                }
            } catch (e: Throwable) {
                // Caught per network: a missing class marks only this network as MISSING, and any
                // other failure marks it NOT VERIFIED.
                if (e is ClassNotFoundException) {
                    Log.w(tag, ">> [ $networkName ] - MISSING")
                } else {
                    Log.w(tag, ">> [ $networkName ] - NOT VERIFIED")
                }
            }
        }
    }

    private fun verifySettingsFiles(context: Context) {
        // The current manager's id is checked first and kept, so the cached-id loop skips it; with
        // no manager, currentID is null and every cached id is checked.
        val currentID = CAS.getManager()?.let { manager ->
            SettingsLoader.settingsId(manager.managerID).also { id ->
                verifySettings(context, id)
            }
        }
        SettingsLoader.getPreferences(context)?.all?.keys?.forEach { key ->
            if (key.startsWith("adsremotelasttime")) {
                // Drops the 17-character prefix adsremotelasttime, so the key adsremotelasttime42
                // yields id 42.
                val id = key.substring(17)
                if (currentID != id) {
                    verifySettings(context, id)
                }
            }
        }
    }

    private fun verifySettings(context: Context, id: String?) {
        val settingsData = SettingsLoader.readRawSettings(context, id)
        // A missing bundled raw settings file for this id is logged as an error with setup
        // instructions.
        if (settingsData == null) {
            Log.e(
                tag, "Settings 'res/raw/cas_settings$id.json' not found!\n" +
                        "Read WIKI page for details: " +
                        "https://sdk-vendor.example/wiki/Project-Setup#add-own-settings-file"
            )
        } else {
            SettingsLoader.readCachedSettings(context, id)?.let {
                // Warns only when the bundled file has more than two providers fewer than the
                // cached copy: bundled 10 against cached 13 warns (10 < 11), against cached 12 it
                // does not (10 < 10 is false).
                if (settingsData.providers.size < it.providers.size - 2) {
                    Log.w(
                        tag, "Your 'res/raw/cas_settings$id.json' file is out of date and you are missing out on a lot of revenue opportunities!\n" +
                                "Please get and put new version of file in application res/raw folder."
                    )
                }
            }
        }
    }

    private fun verifyPermissions() {
        Log.i(tag, "--------------- Permissions ---------------")
        val permissions = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val packageManager = activity.packageManager
        // Each permission is logged as VERIFIED or MISSING from the package manager's answer for
        // this app.
        permissions.forEach {
            val state =
                if (PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(it, activity.packageName))
                    "VERIFIED"
                else "MISSING"
            Log.i(tag, ">> $it - $state")
        }
    }

    private fun checkLatestVersion() {
        Thread {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL("https://api.sdk-vendor.example/releases/latest")
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connectTimeout = 15_000
                urlConnection.readTimeout = 15_000
                urlConnection.inputStream.use { inputStream ->
                    val content = inputStream.reader().readText()
                    // The value starts 11 characters after the match, just past its opening quote,
                    // and runs to the next quote, so "tag_name":"2.6.0" yields 2.6.0.
                    val idx = content.indexOf("tag_name\":\"")
                    if (idx > 0) {
                        val newestVersion = content.substring(idx + 11, content.indexOf("\"", idx + 12))
                        // Compared as plain strings with the core version; a newer release only
                        // logs a warning.
                        if (newestVersion > "2.5.2-dev") {
                            Log.w(tag, "Your CAS SDK is out of date and you are missing out on a lot of revenue opportunities!\n" +
                                    "You can find our latest SDK $newestVersion on GitHub:\n" +
                                    "https://sdk-vendor.example/releases")
                        }
                    }
                }
            } catch (e: Throwable) {
                Log.e(tag, "Get latest version CAS", e)
            } finally {
                // Runs whether or not the request succeeded, and is skipped only when no
                // connection was opened.
                urlConnection?.disconnect()
            }
        }.run()
    }

    @SuppressLint("HardwareIds")
    override fun run() {
        Log.i(tag, "Verifying Integration:")
        Log.i(tag, "Core version: 2.5.2-dev")
        Log.i(tag, SettingsLoader.getDeviceInfo(activity))

        verifySettingsFiles(activity)
        verifyPermissions()
        checkLatestVersion()
        verifyMediationNetworks()
    }
}
