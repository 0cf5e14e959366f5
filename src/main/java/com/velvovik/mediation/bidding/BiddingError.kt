package com.velvovik.mediation.bidding

import org.json.JSONObject

/**
 * Failure of a bid request. code and message are mutable, so later handling can rewrite them. The
 * text-only constructor uses code 0 with no response.
 */
class BiddingError(
    code: Int,
    message: String,
    /**
     * The full response that server or device sent with error.
     */
    var response: JSONObject?
) {

    /**
     * Error with no server response attached.
     */
    constructor(code: Int, message: String) : this(code, message, null)

    constructor(text: String) : this(0, text, null)

    var code: Int = code

    var message: String = message
}
