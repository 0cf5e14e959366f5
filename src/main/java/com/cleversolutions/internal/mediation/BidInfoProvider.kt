package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Told the load result of an agent.
 */
interface BidInfoProvider {
    /**
     * Called for an agent whose load succeeded.
     */
    fun onLoaded(agent: MediationAgent)

    /**
     * Called for an agent whose load failed.
     */
    fun onFailedToLoad(agent: MediationAgent)
}
