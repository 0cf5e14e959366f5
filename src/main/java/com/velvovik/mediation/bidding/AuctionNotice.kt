package com.velvovik.mediation.bidding

import com.velvovik.internal.services.HttpResponse
import com.velvovik.internal.services.HttpResponseListener
import org.json.JSONObject

/**
 * All information known by the SDK about the auction
 * in which the bid was made.
 */
open class AuctionNotice(
    /**
     * The auction loss reason returned from bidding SDK.
     *
     * If the SDK returns a response that the bid won, the reason will be 0.
     */
    val reason: Int,

    /**
     * The actual winning bid money of the provided currency.
     */
    val price: Double,

    /**
     * The bidding network name with whose bid selection is currently occurring.
     */
    val network: String
) : HttpResponseListener {

    /**
     * Returns **true** if the bid won, otherwise **false**.
     */
    val isWon get() = reason == 0

    /**
     * Hook for the server's JSON reply about this notice; null when there is none. Does nothing by
     * default, so subclasses override it to react.
     */
    open fun response(obj: JSONObject?) {}

    /**
     * Intentionally empty, so the HTTP response of the notice request is ignored unless a subclass
     * overrides this.
     */
    override fun onReceiveHttpResponse(response: HttpResponse) {
    }
}
