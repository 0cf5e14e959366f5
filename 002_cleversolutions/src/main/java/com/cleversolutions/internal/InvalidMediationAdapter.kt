/*
 * Stands in for a mediation adapter that cannot be used: it keeps the given network name, state
 * and error message, reports itself inactive with a fixed verify error, ignores settings, and
 * throws NotImplementedError when asked for versions or to initialize on main.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInfo

import kotlin.NotImplementedError

internal class InvalidMediationAdapter(net: String, state: Int, errorMessage: String?) : MediationAdapter(net) {

    init {
        this.state = state
        this.errorMessage = errorMessage
    }

    override val isActive: Boolean
        get() = false

    override val requiredVersion: String
        get() = throw NotImplementedError("Invalid adapter")

    override val versionAndVerify: String
        get() = throw NotImplementedError("Invalid adapter")

    override val verifyError: String
        get() = "Invalid"

    override fun prepareSettings(info: MediationInfo) = Unit

    override fun initMain() = throw NotImplementedError("Invalid adapter")
}
