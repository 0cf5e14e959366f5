package com.cleversolutions.ads.mediation

/**
 * Each check takes a network name, so consent can differ per network, and null means the status is
 * unknown.
 */
interface MediationPrivacy {

    /**
     * Check GDPR consent for network.
     *
     * @return `null` - unknown consent status.
     */
    fun hasConsentGDPR(net: String): Boolean?

    /**
     * Check if the user has opted out of the sale of information
     * in terms of CCPA for network.
     *
     * @return `null` - unknown status.
     */
    fun isOutSaleCCPA(net: String): Boolean?

    /**
     * Check if COPPA applies for network.
     *
     * @return `null` - unknown status.
     */
    fun isAppliesCOPPA(net: String): Boolean?
}
