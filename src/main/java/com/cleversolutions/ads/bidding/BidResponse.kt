package com.cleversolutions.ads.bidding

import com.cleversolutions.internal.bidding.DeviceInfo
import org.json.JSONObject

/**
 * Wraps one bid object from an auction response; obj is the source for the id and notice URLs.
 */
class BidResponse(
    val obj: JSONObject,
    val seatId: String,
    val bidId: String,
    val currency: String,
    val price: Double,
    val adm: String
) {
    /**
     * ID of the bid from the response object.
     */
    val id: String
        get() = obj.optString("id")

    /**
     * Takes the price and markup from the bid object; a missing price becomes 0.0 and missing
     * markup becomes an empty string.
     */
    constructor(obj: JSONObject, seatId: String, bidId: String, currency: String) :
            this(obj, seatId, bidId, currency,
                obj.optDouble("price", 0.0),
                obj.optString("adm"))

    /**
     * Shared by the win and loss notices, so only one of the two URLs is ever produced for a bid.
     */
    private var noticeAvailable = true

    /**
     * @param nextPrice price passed to the notice URL macros.
     * @return Win notification URL. Null if not have notification URL
     * or a win or loss notice was already created.
     */
    fun createWinNoticeUrl(nextPrice: Double): String? {
        // The flag is cleared before the URL is checked, so a bid with no nurl still blocks a
        // later loss notice.
        if (!noticeAvailable) return null
        noticeAvailable = false
        val url = obj.optString("nurl")
        return if (url.isNotEmpty())
            DeviceInfo.replaceAuctionMacros(url, nextPrice, BiddingUnit.LOSS_REASON_WON, this) else
            null
    }

    /**
     * @param reason the original reason code for why the impression was not won.
     * @param highestPrice the price of the winning bid.
     * @return Loss notification URL. Null if not have notification URL
     * or a win or loss notice was already created.
     */
    fun createLossNoticeUrl(reason: Int, highestPrice: Double): String? {
        // After a win notice has been created this returns null, and a second loss call also
        // returns null.
        if (!noticeAvailable) return null
        noticeAvailable = false
        val url = obj.optString("lurl")
        return if (url.isNotEmpty())
            DeviceInfo.replaceAuctionMacros(url, highestPrice, reason, this) else
            null
    }

    /**
     * @param clearingPrice clearing price of auction.
     * @return Billing notice URL. Null if not have billing URL.
     */
    fun createBillingUrl(clearingPrice: Double): String? {
        // Billing has no one-shot guard, so each call builds a new URL.
        val url = obj.optString("burl")
        return if (url.isNotEmpty())
            DeviceInfo.replaceAuctionMacros(url, clearingPrice, BiddingUnit.LOSS_REASON_WON, this) else
            null
    }
}
