/*
 * Holds ad settings as mutable fields with defaults: empty arrays, null strings, -1 or 0 for
 * numbers, and actual set to true.
 */
package com.cleversolutions.internal

import androidx.annotation.Keep
import com.cleversolutions.internal.mediation.MediationInfoData

@Keep
internal class AdsSettingsData {
    /**
     * Every array starts empty, so reading any index before a new array is assigned throws.
     */
    var Banner = intArrayOf()
    var Interstitial = intArrayOf()
    var Rewarded = intArrayOf()
    var bEcpm = floatArrayOf()
    var iEcpm = floatArrayOf()
    var rEcpm = floatArrayOf()

    var providers = emptyArray<MediationInfoData>()
    var privacy: String? = null
    var admob_app_id: String? = null
    var admob_app_open_ad: String? = null
    var applovin_app_id: String? = null
    var ironsource_app_id: String? = null
    /**
     * allow_endless, banner_refresh, inter_delay and collectANR start at -1, while sdkVersion and
     * collectLvl start at 0.
     */
    var allow_endless = -1
    var banner_refresh = -1
    var inter_delay = -1
    var waterfallName: String? = null
    var sdkVersion = 0
    var collectANR = -1
    var actual = true
    var collectLvl = 0
    var userIP: String? = null
    var appName: String? = null
    var appCategories: String? = null
    var blockedAdCategories: String? = null
}
