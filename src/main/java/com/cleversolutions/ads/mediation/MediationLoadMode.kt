package com.cleversolutions.ads.mediation

/**
 * Modes for selecting the loading mode for mediation.
 */
object MediationLoadMode {
    const val Unknown = 0

    /**
     * Modes run in numeric order; Unknown is 0 and so marks that no mode was set.
     */
    const val Default = 1

    const val SingleRequest = 2

    const val SingleCache = 3
}
