package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * The manager of an agent: its context, its log and its status changes.
 */
interface MediationCallback {
    val context: Context?

    fun logMessage(message: String, verbose: Boolean = false)

    fun logWarning(message: String)

    fun onAgentStatusChanged(agent: MediationAgent) {}

    fun onAgentAttached(agent: MediationAgent) {}

    companion object {
        /**
         * Only the message is logged, at the given verbosity. No status change or attach callback
         * is sent.
         */
        fun reportFail(callback: MediationCallback, message: String, verbose: Boolean) {
            callback.logMessage(message, verbose)
        }
    }
}
