/*
 * Placeholder mediation agent that holds the given index, status and message, reports no cached
 * ad, never allows a request, and throws NotImplementedError if asked to show or request an ad.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

import kotlin.NotImplementedError

internal class InvalidMediationAgent(index: Int, currStatus: Int, message: String?) : MediationAgent() {

    init {
        this.currStatus = currStatus
        this.index = index
        this.message = message
    }

    override val versionInfo: String
        get() = "Invalid"

    override val isAdCached: Boolean
        get() = false

    override val isRequestAllowed: Boolean
        get() = false

    override fun showAd() = throw NotImplementedError("Invalid")

    override fun requestAd() = throw NotImplementedError("Invalid")
}
