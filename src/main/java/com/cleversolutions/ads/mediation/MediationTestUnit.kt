package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdStatusHandler

/**
 * Mediated test Ad Unit for a particular Ad network.
 */
public interface MediationTestUnit : AdStatusHandler {
    /**
     * Restates AdStatusHandler members without changing their types, so the contract stays
     * identical.
     */
    override val status: String

    override val error: String

    override val isAdCached: Boolean

    override fun toggleIgnoreMode()
}
