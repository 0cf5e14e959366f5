package com.cleversolutions.ads.mediation

/**
 * Told when a network adapter ends its initialization, whatever the result.
 */
interface MediationInitListener {
    /**
     * Receives the adapter whose initialization just ended, whether it succeeded or not.
     */
    fun onMediationInitialized(wrapper: MediationAdapter)
}
