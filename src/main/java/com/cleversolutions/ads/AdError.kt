package com.cleversolutions.ads

/**
 * Error of an ad load or show, with its [code] and a readable [message].
 */
class AdError(val code: Int, val message: String) {
    /**
     * Only the message is returned, so the code does not appear when the error is turned into
     * text.
     */
    override fun toString(): String = message
}
