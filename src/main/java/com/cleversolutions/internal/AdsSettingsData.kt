/*
 * Holds ad settings read from JSON by Gson, where every field is a mutable property with a
 * default, so keys absent from the payload leave that default in place.
 */
package com.cleversolutions.internal

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.cleversolutions.internal.mediation.MediationInfoData

@Keep
internal class AdsSettingsData {
    @Keep
    class AppID(var net: String, var id: String)

    var providers = emptyArray<MediationInfoData>()
    var privacy: String? = null
    var admob_app_id: String? = null
    var admob_app_open_ad: String? = null
    var applovin_app_id: String? = null
    var ironsource_app_id: String? = null
    var appID = emptyArray<AppID>()
    /**
     * These ints default to -1 rather than 0, so a missing key stays distinguishable from an
     * explicit 0.
     */
    var allow_endless = -1
    var banner_refresh = -1
    var inter_delay = -1
    var waterfallName: String? = null
    var sdkVersion = 0
    var bEcpm = floatArrayOf()
    var iEcpm = floatArrayOf()
    var rEcpm = floatArrayOf()
    var collectANR = -1
    var actual = true
    var userIP: String? = null
    /**
     * The capitalized JSON keys Banner, Interstitial and Rewarded map onto these lower-case array
     * properties.
     */
    @SerializedName("Banner")
    var banner = intArrayOf()
    @SerializedName("Interstitial")
    var interstitial = intArrayOf()
    @SerializedName("Rewarded")
    var rewarded = intArrayOf()
    var appName: String? = null
    var appCategories: String? = null
    var blockedAdCategories: String? = null
}
