/*
 * Wraps a JSON object of network settings and builds lookup keys from an ad type code and a banner
 * size. Each id getter joins a prefix such as banner_, inter_, reward_, native_ or openapp_ to a
 * field name. The overridden getters throw NotFoundIDException instead of returning empty or zero
 * values, so a missing id fails fast. crossMediation reads the mediation field to decide whether
 * to wrap the info in a CrossMediationUnit.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.internal.bidding.CrossMediationUnit
import org.json.JSONObject

class MediationSettings : JSONObject {

    constructor() : super()
    constructor(json: String) : super(json)

    fun bannerId(field: String): String {
        return getString("banner_$field")
    }

    fun interId(field: String): String {
        return getString("inter_$field")
    }

    fun rewardId(field: String): String {
        return getString("reward_$field")
    }

    fun nativeId(field: String): String {
        return getString("native_$field")
    }

    fun openAppId(field: String): String {
        return getString("openapp_$field")
    }

    fun crossMediation(data: MediationInfo): BiddingUnit? {
        val crossMediation = optString("mediation")
        if (crossMediation.isEmpty() || crossMediation == "cas") {
            return null
        }
        return CrossMediationUnit(data, crossMediation)
    }

    fun nativeBidKey(type: Int): String? {
        return nativeKey("rtb", type)
    }

    // type: 1 - banner, 2 - interstitial, 4 - rewarded
    fun nativeKey(name: String, type: Int): String? {
        // Any type code other than 1, 2 or 4 gives null, so callers must handle a missing key.
        return when (type) {
            1 -> "banner_native_$name"
            2 -> "inter_native_$name"
            4 -> "reward_native_$name"
            else -> null
        }
    }

    fun bidKey(
            type: Int,
            adSize: AdSize?
    ): String? {
        // This short form never selects the MREC or LEAD variants.
        return bidKey(type, adSize, false, false)
    }

    fun bidKey(
            type: Int,
            adSize: AdSize?,
            mrec: Boolean,
            lead: Boolean
    ): String? {
        return key("rtb", type, adSize, mrec, lead)
    }

    fun key(
            name: String,
            type: Int,
            adSize: AdSize?,
            mrec: Boolean,
            lead: Boolean
    ): String? {
        // For name rtb and type 1: a 300x250 size with mrec true gives banner_rtbMREC; the same
        // size with both flags false gives banner_rtb; any height below 50 gives null. MREC is
        // tested before LEAD, so a size that passes both tests gets MREC.
        return when (type) {
            2 -> "inter_$name"
            4 -> "reward_$name"
            1 -> when {
                adSize == null -> null
                mrec && adSize.height > 249 -> {
                    "banner_" + name + "MREC"
                }
                lead
                        && adSize.height > 89
                        && adSize.width >= AdSize.LEADERBOARD.width
                -> "banner_" + name + "LEAD"
                adSize.height > 49 -> "banner_$name"
                else -> null
            }
            else -> null
        }
    }

    override fun getString(name: String): String {
        // A missing key and an empty string both throw, so callers never get an empty id.
        val result = optString(name, "")
        if (result.isEmpty()) {
            throw NotFoundIDException(name)
        } else {
            return result
        }
    }

    override fun getInt(name: String): Int {
        // A stored 0 cannot be told apart from a missing key, so it throws too.
        val result = optInt(name, 0)
        if (result == 0) {
            throw NotFoundIDException(name)
        } else {
            return result
        }
    }

    override fun getLong(name: String): Long {
        val result = optLong(name, 0)
        if (result == 0L) {
            throw NotFoundIDException(name)
        } else {
            return result
        }
    }
}
