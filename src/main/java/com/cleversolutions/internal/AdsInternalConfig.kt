/*
 * Holds ad settings as public mutable fields with defaults: integer and float arrays per format,
 * mediation provider entries, identifier strings and integer options. @JvmField makes each
 * property a plain JVM field with no getter or setter. @Keep keeps the class and its members
 * through code shrinking, so they stay reachable by their declared names.
 */
package com.cleversolutions.internal

import androidx.annotation.Keep
import com.cleversolutions.internal.mediation.MediationInfoData
import kotlin.jvm.JvmField
import kotlin.jvm.Transient

@Keep
@Suppress("PrivatePropertyName", "FieldName")
class AdsInternalConfig {

    /**
     * Arrays start empty rather than null, so readers can iterate them without a null check until
     * they are replaced.
     */
    @JvmField
    var Banner = intArrayOf()

    @JvmField
    var Interstitial = intArrayOf()

    @JvmField
    var Rewarded = intArrayOf()

    @JvmField
    var bEcpm = floatArrayOf()

    @JvmField
    var iEcpm = floatArrayOf()

    @JvmField
    var rEcpm = floatArrayOf()

    @JvmField
    var providers: Array<MediationInfoData> = emptyArray()

    @JvmField
    var privacy: String? = null

    @JvmField
    var consentFlow: Int = 1

    @JvmField
    var privacyPref: Int = 0

    @JvmField
    var admob_app_id: String? = null

    @JvmField
    var admob_app_open_ad: String? = null

    @JvmField
    var applovin_app_id: String? = null

    @JvmField
    var ironsource_app_id: String? = null

    @JvmField
    var allow_endless: Int = -1

    @JvmField
    var banner_refresh: Int = -1

    @JvmField
    var inter_delay: Int = -1

    @JvmField
    var waterfallName: String? = null

    @JvmField
    var sdkVersion = 0

    @JvmField
    var collectAnalytics = 4

    @JvmField
    var cancelNetLvl: Int = 0

    @JvmField
    var userIP: String? = null

    @JvmField
    var Location: String? = null

    @JvmField
    var userCountry: String? = null

    @JvmField
    var appName: String? = null

    @JvmField
    var revenueCommission: Int = -1

    @JvmField
    @Transient
    var actual = false

}
