package com.cleversolutions.ads

/**
 * Status of one network's ad in a manager.
 */
interface AdStatusHandler {
    /**
     * Every property is read-only, and toggleIgnoreMode is the only member that changes anything.
     */
    val adType: AdType
    val network: String
    val identifier: String
    val cpm: Double
    val priceAccuracy: Int
    val versionInfo: String
    val status: String
    val error: String
    val isAdCached: Boolean

    /** Excludes the network from the waterfall, or takes it back. */
    fun toggleIgnoreMode()
}
