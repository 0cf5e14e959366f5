package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob

/**
 * Tracks the one request in flight of a waterfall or an auction, and times it out.
 * The tracked agent or bid unit stays current through its timeout callback, so the caller can
 * tell it from a late response and move on.
 */
internal class AgentLoader : Runnable {
    private var target: MediationAgentBase? = null
    private var timeoutJob: CASJob? = null

    /** Tracks an agent; [start] then begins its request. */
    fun setAgent(agent: MediationAgentBase) {
        // Cancelling first stops the previous target's timeout from firing while the new target is
        // tracked.
        cancel()
        target = agent
    }

    fun load(agent: MediationAgentBase) = setAgent(agent)

    /** Begins the tracked agent's request with a timeout of [AGENT_TIMEOUT] ms. */
    fun start() {
        val agent = target ?: return
        // If neither cancel nor setAgent comes within 30 s, run reports a timeout to the agent.
        timeoutJob = CASHandler.post(AGENT_TIMEOUT, this)
        agent.beginRequest()
    }

    /** Tracks a bid with a timeout of [BiddingUnit.BID_TIMEOUT_MAX] ms. */
    fun activate(unit: BiddingUnit) {
        setAgent(unit)
        // Unlike start, this does not start the bid's clock. startLatency does that.
        timeoutJob = CASHandler.post(BiddingUnit.BID_TIMEOUT_MAX.toLong(), this)
    }

    /** Starts the clock of the tracked bid, when the bid is made on this thread. */
    fun startLatency() {
        target?.beginRequest()
    }

    /**
     * Identity comparison, so an equal but distinct agent is not current.
     */
    fun isCurrent(agent: MediationAgentBase) = target === agent

    fun isActiveResponse(unit: BiddingUnit) = target === unit

    fun cancel() {
        timeoutJob?.cancel()
        timeoutJob = null
        target = null
    }

    override fun run() {
        // The target is kept, so isCurrent still matches during and after onRequestTimeout.
        timeoutJob = null
        target?.onRequestTimeout()
    }

    companion object {
        const val AGENT_TIMEOUT = 30_000L
    }
}
