/*
 * Builds the notice URLs for a bid from its JSON object by removing the `nurl`, `lurl` or `burl`
 * string and filling in auction macros. Win and billing notices report this bid's own price, and
 * loss notices report the highest price. Each URL key can be consumed only once.
 */
package com.velvovik.mediation.bidding

import android.util.Base64
import com.velvovik.internal.services.Session
import org.json.JSONObject

class BidResponse(
    /**
     * The bid object as json.
     */
    val obj: JSONObject? = null,
    val seatId: String = "",
    val bidId: String = "",
    // Accepted but not stored; notice URLs always report USD.
    currency: String = "",
    val price: Double = 0.0,
    val adm: String = ""
) {

    /**
     * With no bid object, every notice method of this response returns null.
     */
    constructor(cpm: Double) : this(price = cpm, adm = "Not used")

    /**
     * Unique Creative identifier (required)
     */
    val id: String? get() = obj?.opt("id")?.toString()

    /**
     * Creative identifier for reporting purposes.
     */
    val creativeID: String? get() = obj?.opt("crid")?.toString()

    fun createWinNoticeUrl(nextPrice: Double): String? {
        return buildNoticeUrl("nurl", price, nextPrice, 0)
    }

    fun createLossNoticeUrl(reason: Int, highestPrice: Double): String? {
        return buildNoticeUrl("lurl", highestPrice, highestPrice, reason)
    }

    fun createBillingUrl(nextPrice: Double): String? {
        return buildNoticeUrl("burl", price, nextPrice, 0)
    }

    private fun buildNoticeUrl(key: String, price: Double, nextPrice: Double, reason: Int): String? {
        val response = obj ?: return null
        // Removing the key from the object means a second call for the same notice finds nothing
        // and returns null.
        val urlSrc = response.remove(key) ?: return null
        var result = urlSrc.toString()
        if (result.isEmpty()) return null

        // Prices below 0.00001 leave the price macros empty, and the Base64 form stays empty too.
        val winPrice = if (price < 0.00001) "" else Session.formatForPrice.format(price)

        // The MBR macro divides nextPrice by this bid's own price, not by the parameter. For
        // example, 1.5 / 2.0 gives 0.75, and a zero own price gives "1".
        result = result.replace("\${AUCTION_LOSS}", reason.toString())
            .replace("\${AUCTION_ID}", response.optString("impid"))
            .replace("\${AUCTION_BID_ID}", bidId)
            .replace("\${AUCTION_SEAT_ID}", seatId)
            .replace("\${AUCTION_AD_ID}", response.optString("adid"))
            .replace("\${AUCTION_IMP_ID}", response.optString("impid"))
            .replace("\${AUCTION_CURRENCY}", "USD")
            .replace("\${AUCTION_PRICE}", winPrice)
            .replace("\${AUCTION_PRICE:B64}", winPrice.toBase64OrEmpty())
            .replace(
                "\${AUCTION_MIN_TO_WIN}",
                if (nextPrice < 0.00001) "" else Session.formatForPrice.format(nextPrice)
            )
            .replace(
                "\${AUCTION_MBR}",
                if (this.price < 0.00001) "1" else Session.formatForPrice.format(nextPrice / this.price)
            )
        return result
    }

    private fun String.toBase64OrEmpty(): String {
        if (isEmpty()) return this
        return Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
    }
}
