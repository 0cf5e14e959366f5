/*
 * Wraps one bid parsed from a JSONObject and builds its nurl, lurl and burl notice URLs through
 * NoticeUrlBuilder. Win and loss notices share one flag, so at most one of them is produced.
 */
package com.cleversolutions.ads.bidding

import com.cleversolutions.internal.bidding.NoticeUrlBuilder

import org.json.JSONObject

class BidResponse(
    val obj: JSONObject,
    val seatId: String,
    val bidId: String,
    val currency: String,
    val price: Double,
    val adm: String
) {
    var waitWinLoseNotice = true
        private set

    /**
     * Reads the price from the object, using 0.0 when it is missing, and reads adm as a string.
     */
    constructor(obj: JSONObject, seatId: String, bidId: String, currency: String) : this(
        obj,
        seatId,
        bidId,
        currency,
        obj.optDouble("price", 0.0),
        obj.optString("adm")
    )

    fun getId(): String = obj.optString("id")

    fun createWinNoticeUrl(nextPrice: Double): String? {
        // The first win or loss call clears the flag even when the URL is empty, so every later
        // win or loss call returns null.
        if (waitWinLoseNotice) {
            waitWinLoseNotice = false
            val url = obj.optString("nurl")
            if (url.isNotEmpty())
                return NoticeUrlBuilder.instance.build(url, nextPrice, 0, this)
        }
        return null
    }

    fun createLossNoticeUrl(reason: Int, highestPrice: Double): String? {
        if (waitWinLoseNotice) {
            waitWinLoseNotice = false
            val url = obj.optString("lurl")
            if (url.isNotEmpty())
                return NoticeUrlBuilder.instance.build(url, highestPrice, reason, this)
        }
        return null
    }

    /**
     * Billing does not check the flag, so it can be built any number of times.
     */
    fun createBillingUrl(clearingPrice: Double): String? {
        val url = obj.optString("burl")
        return if (url.isNotEmpty())
            NoticeUrlBuilder.instance.build(url, clearingPrice, 0, this)
        else null
    }
}
