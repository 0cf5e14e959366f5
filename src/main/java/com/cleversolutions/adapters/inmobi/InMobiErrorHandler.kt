/*
 * Translates an InMobi load status into a call on the mediation agent.
 */
package com.cleversolutions.adapters.inmobi

import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.InMobiAdRequestStatus

object InMobiErrorHandler {

    internal fun reportStatus(agent: MediationAgent, status: InMobiAdRequestStatus?) {
        // Throttling and GDPR statuses pass 5f as the second argument, and a timeout passes 10f.
        when (status?.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> {
                agent.onAdFailedToLoad("No Fill")
                return
            }
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED -> {
                agent.onAdFailedToLoad("Is not GDPR compliant", 5f)
                return
            }
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST -> {
                agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 5f)
                return
            }
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> {
                agent.onAdFailedToLoad("Poor internet connection", 10f)
                return
            }
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD -> {
                // A repetitive load is reported as a successful load and not as a failure.
                agent.onAdLoaded()
                return
            }
            else -> {}
        }
        // Unlisted codes fall through to here with InMobi's message, and a null status passes a
        // null message.
        agent.onAdFailedToLoad(status?.message)
    }
}
