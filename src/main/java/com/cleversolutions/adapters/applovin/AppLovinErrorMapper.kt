/*
 * Turns AppLovin load error codes into failure reports on an agent, passing an extra 60 or 120
 * value for some codes.
 */
package com.cleversolutions.adapters.applovin

import com.cleversolutions.ads.mediation.MediationAgent

internal object AppLovinErrorMapper {
    fun reportLoadError(agent: MediationAgent, code: Int) = agent.reportLoadError(code)
}

internal fun MediationAgent.reportLoadError(code: Int) {
    // Unlisted codes keep the number in the message, e.g. -5 gives "UNSPECIFIED_ERROR -5".
    when (code) {
        204 -> onAdFailedToLoad("No Fill", 60f)
        -1001 -> onAdFailedToLoad("Fetch ad timeout")
        -1009 -> onAdFailedToLoad("No net")
        -800 -> onAdFailedToLoad("Invalid response or wrong OS", 120f)
        -7 -> onAdFailedToLoad("Invalid Zone", 120f)
        -22 -> onAdFailedToLoad("SDK Disabled", 120f)
        -900 -> onAdFailedToLoad("Invalid URL", 120f)
        else -> onAdFailedToLoad("UNSPECIFIED_ERROR $code")
    }
}
