package com.velvovik.mediation

import com.cleversolutions.ads.AdSize

interface MediationInfo {

    /** Get adapter identifier */
    val net: String

    /** Get network name label */
    val label: String

    /** Settings string of the network AdUnit */
    val settings: String

    /** Get Ad network identifier of Agent or Adapter */
    val identifier: String

    /**
     * Get lvl of current agent.
     * For internal use only.
     */
    val lvl: Int

    /**
     * Reads settings using agent or adapter to specifics parameters from mediation agent.
     */
    fun readSettings(): MediationSettings

    /**
     * Releases resources held for this info.
     */
    fun freeMemory()

    /**
     * Gets remote settings key using the provided arguments.
     */
    fun key(name: String, type: Int, size: AdSize? = null,
            mrec: Boolean = false, lead: Boolean = false): String?
}
