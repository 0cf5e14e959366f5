package com.cleversolutions.internal.content

import android.os.Bundle
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.DebugLog
import com.cleversolutions.internal.mediation.MediationController

/**
 * Receives the show events of an agent and hands them to the app's [callback].
 * Callbacks run on the main thread when the settings ask for it.
 */
internal abstract class AdBaseController(
    val controller: MediationController,
    var callback: AdCallback?
) {
    /**
     * Once true, shown and clicked events are dropped.
     */
    var isInvalid = false

    open fun onAdShown(agent: MediationAgent) {
        if (isInvalid) return
        agent.log("Shown")
        trackEvent("Shown", agent.identifier)
        dispatch { onShown(agent) }
    }

    open fun onAdClicked(agent: MediationAgent) {
        if (isInvalid) return
        agent.log("Clicked")
        trackEvent("Clicked", agent.identifier)
        dispatch { onClicked() }
    }

    abstract fun onShowFailed(agent: MediationAgent, error: String, delay: Long)

    abstract fun onRewarded(agent: MediationAgent)

    abstract fun onClosed(agent: MediationAgent)

    /**
     * Codes: 1 complete, 2 closed, 3 show failed with [message].
     */
    fun dispatchCallback(code: Int, message: String) {
        // Any other code is ignored.
        when (code) {
            1 -> dispatch { onComplete() }
            2 -> dispatch { onClosed() }
            3 -> dispatch { onShowFailed(message) }
        }
    }

    /** Logs an analytics event of the ad type for the network [identifier]. */
    fun trackEvent(event: String, identifier: String) {
        // With analytics collection off, no event is logged at all.
        if (!controller.settings.analyticsCollectionEnabled) return
        val content = Bundle()
        content.putString("ad", controller.adType.name)
        content.putString("network", identifier)
        content.putString("action", event)
        CASAnalytics.log("CAS_Impression", content)
    }

    private fun dispatch(action: AdCallback.() -> Unit) {
        // The callback is read when the event is dispatched, so a task that is already posted
        // still reaches the old callback after it is replaced or cleared.
        val target = callback ?: return
        val task = Runnable {
            try {
                target.action()
            } catch (e: Throwable) {
                // An exception from app code is logged and swallowed, so the SDK steps after the
                // dispatch still run.
                DebugLog.e("Catched ad callback", e)
            }
        }
        // Otherwise the callback runs on the calling thread before dispatch returns.
        if (controller.settings.isExecuteCallbacksInUIThread) CASHandler.main(task)
        else task.run()
    }
}
