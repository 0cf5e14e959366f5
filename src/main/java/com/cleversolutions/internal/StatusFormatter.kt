package com.cleversolutions.internal

/**
 * Readable names of the status codes of agents and bidding units.
 */
internal object StatusFormatter {
    /**
     * Any code outside 0..8 gives "Unknown " followed by the number, so a new status code never
     * throws.
     */
    fun format(code: Int): String = when (code) {
        0 -> "Ready"
        1 -> "Loading"
        2 -> "Timeout"
        3 -> "Failed"
        4 -> "Not initialized"
        5 -> "Adapter not found"
        6 -> "Invalid"
        7 -> "Skipped"
        8 -> "Ignored"
        else -> "Unknown $code"
    }
}
