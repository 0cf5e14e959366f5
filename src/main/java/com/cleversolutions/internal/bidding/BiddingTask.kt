/*
 * Posted on the IO handler, it sends either a win notice to one unit or loss notices to every
 * other cached unit, then reports back to the manager through CASHandler.post. A win notice is
 * completed by the network's response or error through onWinNoticeDone, which lets the manager
 * load the winner. Loss notices are completed right after the loop through onNoticeDone.
 */
package com.cleversolutions.internal.bidding

import androidx.annotation.BinderThread
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import org.json.JSONObject

internal class BiddingTask(
    val manager: BiddingManager,
    private val unit: BiddingUnit?,
    private val winNotice: Boolean,
    private var price: Double,
    private val lossReason: Int
) : Runnable, BiddingResponseListener {

    @BinderThread
    override fun run() {
        // A negative waterfall price is clamped so the second-price search starts from zero.
        if (price < 0.0) price = 0.0
        unit?.also {
            if (winNotice) {
                // Send Win notices with secondary price
                for (item in manager.bidItems) {
                    // Find secondary price
                    if (item != unit && price < item.cpm && item.cpm < it.cpm) {
                        price = item.cpm
                    }
                }
                // Without any second price the winner pays 80% of its bid, e.g. cpm 3.0 clears at
                // 2.4.
                if (price < 0.00001) price = it.cpm * 0.8
                manager.logMessage(
                    "Send Win notice, clearing price: $price",
                    it.network, true
                )
                it.sendWinNotice(price, this)
                return
            }
            // When loss notices accompany a winner, the losers are told the winner's cpm.
            price = it.cpm
        }
        // Send Loss notice to other or all networks
        for (item in manager.bidItems) {
            try {
                if (item != unit && item.isAdCached) {
                    manager.logMessage(
                        "Send Loss notice, clearing price: $price",
                        item.network, true
                    )
                    item.sendLossNotice(lossReason, price)
                }
            } catch (e: Throwable) {
                manager.logWarning(
                    "Send Loss notice failed: $e",
                    item.network
                )
            }
        }
        CASHandler.post { manager.onNoticeDone(this) }
    }

    @BinderThread
    override fun onBidResponse(response: JSONObject) {
        CASHandler.post { manager.onWinNoticeDone(this) }
    }

    @BinderThread
    override fun onBidError(error: BiddingError) {
        // An error is treated like a response, so the manager still clears the guard and continues
        // loading.
        onBidResponse(JSONObject())
    }
}
