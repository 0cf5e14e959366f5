/*
 * Carries a bid failure code, message and optional raw JSON; the text-only constructor sets code
 * 0.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

class BiddingError(
    var code: Int,
    var message: String,
    var response: JSONObject?
) {
    constructor(text: String) : this(0, text, null)

    constructor(code: Int, message: String) : this(code, message, null)
}
