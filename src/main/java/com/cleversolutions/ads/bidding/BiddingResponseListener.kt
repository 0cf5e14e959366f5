/*
 * Receives either the raw bid response JSON or a BiddingError.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

interface BiddingResponseListener {
    fun onBidResponse(response: JSONObject)

    fun onBidError(error: BiddingError)
}
