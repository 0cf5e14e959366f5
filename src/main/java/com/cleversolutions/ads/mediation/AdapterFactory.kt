package com.cleversolutions.ads.mediation

/**
 * Interface for creating custom instances of [MediationAdapter].
 */
interface AdapterFactory {

    /**
     * Create an instance of the [MediationAdapter] for the
     * specified SDK Network key name.
     *
     * @param net The SDK Network Key name of the Ad Network.
     *
     * @return Instance of the [MediationAdapter] or `null`.
     */
    fun createFor(net: String): MediationAdapter?
}
