package com.cleversolutions.ads

/**
 * Notified when a network of a manager changes its status.
 */
interface AdStatusListener {
    /**
     * This receives the same handler type that getMediationStatus returns.
     */
    fun onAdStatusChanged(status: AdStatusHandler)
}
