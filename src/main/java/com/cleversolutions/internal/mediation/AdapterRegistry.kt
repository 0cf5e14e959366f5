/*
 * Holds the process-wide map of mediation adapters, keyed by network name, together with global
 * debug, mute, config and logging state. Lookups call createAdapters lazily when the map is empty,
 * and createAdapters returns early once it has entries. Debug and mute changes, settings and
 * bidding requests fan out to the adapters, catching errors per adapter so that one failure does
 * not stop the rest. initSecondProcess empties the map afterwards, so the next lookup builds the
 * adapters again.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import androidx.annotation.WorkerThread
import com.cleversolutions.adapters.NetworkAdapters
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.internal.AdsSettingsData
import com.cleversolutions.internal.DebugLog
import com.cleversolutions.internal.LogListener
import org.json.JSONObject

/**
 * @suppress
 */
internal object AdapterRegistry {
    private val adapters = LinkedHashMap<String, MediationAdapter>()

    @get:WorkerThread
    val lockedNetworks: MutableList<String> = ArrayList()
    /**
     * The "blockNets" entry is read as a space-separated list of network names that createAdapters
     * skips.
     */
    var config: Map<String, String>? = null
    var testMode: Boolean? = null

    var isNativeDebugMode = false
        private set
    var customTag: String = ""
    var logListener: LogListener? = null

    /** The user ID that the app gave the manager builder. */
    var userId = ""

    fun setNativeDebugMode(isDebug: Boolean) {
        // Unchanged values return early, so initialized adapters are notified only on a real
        // change.
        if (isNativeDebugMode == isDebug) return
        // Always write to console
        DebugLog.w("Native debug mode changed to $isDebug")
        isNativeDebugMode = isDebug
        adapters.values.forEach { adapter ->
            try {
                if (adapter.isInitialized)
                    adapter.onDebugModeChanged(isDebug)
            } catch (e: Throwable) {
                DebugLog.catchIt("Build bidding request ${adapter.net}", e)
            }
        }
    }

    fun setMuteAdSounds(mute: Boolean) = adapters.values.forEach { adapter ->
        try {
            if (adapter.isInitialized)
                adapter.onMuteAdSoundsChanged(mute)
        } catch (e: Throwable) {
            DebugLog.catchIt("Build bidding request ${adapter.net}", e)
        }
    }

    fun createAdapters() {
        if (adapters.isNotEmpty()) return
        // Example: "A B" blocks networks named "A" and "B"; no config or no entry blocks nothing.
        val blackList = config?.get("blockNets")?.split(' ')
        for (item in AdNetwork.values()) {
            val status = try {
                if (blackList != null && item in blackList)
                    "Network in black list"
                else {
                    // Unknown availability: skip the network silently
                    val available = NetworkAdapters.isActivityAvailable(item) ?: continue
                    if (!available)
                        "SDK Not Found"
                    else {
                        val adapter = NetworkAdapters.createAdapter(item)
                        if (adapter != null) {
                            // Insertion follows the iteration order of AdNetwork.values().
                            adapters[item] = adapter
                            continue // Create success
                        }
                        "Adapter Not Found"
                    }
                }
            } catch (ignored: NoClassDefFoundError) {
                "SDK Not Found"
            } catch (missedAdapters: ClassNotFoundException) {
                "Adapter Not Found"
            } catch (e: Throwable) {
                e.toString()
            }
            // Only networks that were neither created nor skipped reach this log line.
            DebugLog.d("Create [$item]: $status")
        }
    }

    fun applySettings(info: MediationInfoData, adsData: AdsSettingsData) {
        val adapter = findAdapter(info.net) ?: return
        // An app ID already set is kept; three networks take dedicated fields, and the rest look
        // up the adsData.appID list.
        if (adapter.appID.isEmpty()) {
            val appId = when (adapter.net) {
                "AdMob" -> adsData.admob_app_id
                "IronSource" -> adsData.ironsource_app_id
                "AppLovin" -> adsData.applovin_app_id
                else -> null
            }
            if (appId != null)
                adapter.appID = appId
            else
                adsData.appID.find { it.net == adapter.net }?.let { adapter.appID = it.id }
        }
        // The highest eCPM of the network per ad type, read by BiddingUnit.findNetworkECPM for
        // bids that come without a price.
        val index = adsData.providers.indexOf(info)
        // Indices 0, 1 and 2 map to bEcpm, iEcpm and rEcpm, and only a higher value replaces the
        // stored one. Example: with index 2 and bEcpm[2] = 1.5 against a stored 1.0, slot 0
        // becomes 1.5; if info is not in providers, index is -1 and nothing changes.
        arrayOf(adsData.bEcpm, adsData.iEcpm, adsData.rEcpm).forEachIndexed { type, ecpm ->
            if (index in ecpm.indices && ecpm[index] > adapter.adTypeECPM[type])
                adapter.adTypeECPM[type] = ecpm[index]
        }
        try {
            adapter.prepareSettings(info)
        } catch (e: Throwable) {
            DebugLog.d("Apply settings [${info.identifier}] with error: $e")
        }
    }

    fun initEarlyAdapters() = adapters.values.forEach { adapter ->
        if (adapter.isEarlyInit()) adapter.initialize()
    }

    fun findAdapter(net: String): MediationAdapter? {
        if (adapters.isEmpty()) createAdapters()
        return adapters[net]
    }

    /**
     * Each network in AdNetwork.values() gives one character, '1' if its adapter exists and is
     * active. Example: with three networks and only the second active, the result is "010".
     */
    fun getActiveMask(): String {
        if (adapters.isEmpty()) createAdapters()
        val nets = AdNetwork.values()
        return String(CharArray(nets.size) { i ->
            if (adapters[nets[i]].let { it != null && it.isActive() }) '1' else '0'
        })
    }

    fun isActive(net: String) = findAdapter(net)?.isActive() ?: false

    fun buildBiddingRequests(settings: JSONObject, type: AdType) =
        JSONObject().let { nets ->
            if (adapters.isEmpty()) createAdapters()
            adapters.values.forEach { adapter ->
                try {
                    adapter.buildBiddingRequest(settings, type, nets)
                } catch (e: Throwable) {
                    DebugLog.catchIt("Build bidding request ${adapter.net}", e)
                }
            }
            // With no bids, the empty object is returned as is; otherwise the bids are wrapped
            // under "adNetworks".
            if (nets.length() == 0) nets else JSONObject().also { result ->
                result.put("adNetworks", nets)
            }
        }

    fun initSecondProcess(context: Context) {
        if (adapters.isEmpty()) createAdapters()
        adapters.values.forEach { adapter ->
            try {
                adapter.onInitSecondProcess(context)
            } catch (e: Throwable) {
                DebugLog.catchIt("Init second process ${adapter.net}", e)
            }
        }
        // Adapters are dropped after the second-process hook, so later lookups create fresh ones.
        adapters.clear()
    }
}
