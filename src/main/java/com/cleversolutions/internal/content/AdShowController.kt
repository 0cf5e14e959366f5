/*
 * Drives the display of one mediation agent's ad and turns the agent's show, reward and close
 * events into callback dispatches. A shared companion field marks the controller currently
 * showing, and each event handler ignores calls once isInvalid is set or once this controller is
 * no longer current, so each show ends at most once. A show failure puts the agent into an error
 * state for a delay and asks the mediation controller to show again, while a close requests a new
 * load.
 */
package com.cleversolutions.internal.content

import android.app.Activity

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.InterstitialTimer
import com.cleversolutions.internal.SettingsLoader
import com.cleversolutions.internal.mediation.MediationController

internal class AdShowController(controller: MediationController, callback: AdCallback?)
	: AdBaseController(controller, callback) {

	companion object {
		private var current: AdShowController? = null
		val isShowing get() = current != null
	}

	private var rewarded: Boolean = false
	private var agent: MediationAgent? = null

	fun show(agent: MediationAgent) {
		try {
			// Set before the readiness check so that onShowFailed, which requires this controller
			// to be current, is not ignored.
			current = this
			if (agent.isAdReady()) {
				agent.log("Try show")
				this.agent = agent
				agent.contentListener = this
				trackEvent("TryShow", agent.identifier)
				agent.tryShowAd()
			} else {
				onShowFailed(agent, "Invalid cache", 60000L)
			}
		} catch (ex: Throwable) {
			onShowFailed(agent, ex.message ?: ex.javaClass.name, 120000L)
		}
	}

	fun fail(error: String) {
		isInvalid = true
		dispatchCallback(3, error)
	}

	override fun onShowFailed(agent: MediationAgent, error: String, delay: Long) {
		if (isInvalid || this != current) return
		isInvalid = true
		current = null
		this.agent = null
		agent.contentListener = null
		agent.warning("Show failed: $error")
		if (error.isNotEmpty())
			trackEvent("Fail:$error", agent.identifier)
		agent.setErrorState(error, delay)
		controller.show(controller.contextRef.get() as? Activity, callback, false)
	}

	override fun onRewarded(agent: MediationAgent) {
		if (isInvalid || rewarded || this != current
			|| controller.adType != AdType.Rewarded) return
		rewarded = true
		agent.log("Completed")
		dispatchCallback(1, "")
	}

	override fun onClosed(agent: MediationAgent) {
		if (isInvalid || this != current) return
		isInvalid = true
		current = null
		this.agent = null
		agent.contentListener = null
		agent.log("Closed")
		trackEvent("Closed", agent.identifier)
		// An interstitial close dispatches the same code as a reward if none was sent yet.
		if (controller.adType == AdType.Interstitial) {
			SettingsLoader.lastRequestTime.set(System.currentTimeMillis())
			if (!rewarded) {
				rewarded = true
				dispatchCallback(1, "")
			}
		} else InterstitialTimer.postponeShort()
		controller.requestLoadAgain()
		dispatchCallback(2, "")
	}

}
