/*
 * Represents a network adapter that cannot run: it keeps the given state and error message,
 * reports itself inactive with verify error "Invalid", ignores settings, and throws
 * NotImplementedError from initMain() and both version queries.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo

internal class InvalidMediationAdapter(
    net: String,
    state: Int,
    msg: String?
) : MediationAdapter(net) {

    init {
        this.state = state
        errorMessage = msg
    }

    override fun isActive(): Boolean = false

    override fun getVersionAndVerify(): String = throw NotImplementedError("Invalid adapter")

    override fun getRequiredVersion(): String = throw NotImplementedError("Invalid adapter")

    override fun getVerifyError(): String = "Invalid"

    override fun prepareSettings(info: MediationInfo) {}

    override fun initMain(): Unit = throw NotImplementedError("Invalid adapter")
}
