/*
 * Runs one bidding round for a single ad type. startRequest posts a BidRequester to the IO
 * handler, and onRequestDone sorts the units and picks the first one as winner before the
 * controller starts its waterfall. The controller then calls sendWinWaterfall or
 * sendLossWaterfall, each of which posts a BiddingTask. An acknowledged win notice triggers
 * loading of the winner's agent, whose result returns through onLoaded or onFailedToLoad.
 * requestTask and noticeTask are single-slot guards: a new request or notice is refused while the
 * previous one is still set, and completions from a task that no longer matches are ignored.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.DebugLog
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.AgentLoader
import com.cleversolutions.internal.mediation.BidInfoProvider
import com.cleversolutions.internal.mediation.MediationCallback
import com.cleversolutions.internal.mediation.MediationController

/**
 * Serves as the sort order for bidItems, as the load listener of the winner's agent, and as the
 * context and logging provider for bidding units.
 */
internal class BiddingManager(
    val type: AdType,
    val controller: MediationController,
    val bidItems: MutableList<BiddingUnit>
) : Comparator<BiddingUnit>, MediationCallback, BidInfoProvider {

    /**
     * Unit chosen by the last round; null when nothing filled, after a lost waterfall, or after
     * takeAgent has handed its agent out.
     */
    var winner: BiddingUnit? = null
        private set
    /**
     * Drives agent loading for the winner; it is cancelled on every load result so it does not
     * keep running after the outcome is known.
     */
    private val loader = AgentLoader()
    private var requestTask: BidRequester? = null
    private var noticeTask: BiddingTask? = null

    @WorkerThread
    internal fun startRequest(floor: Double) {
        // Only one request may be in flight; this call is dropped rather than queued.
        if (requestTask != null) {
            logWarning("Start new Bidding Requests but previously are not complete")
            return
        }
        logMessage("Start request with floor: $floor")
        BidRequester(this, floor).also {
            requestTask = it
            CASHandler.postIO(it)
        }
    }

    @WorkerThread
    internal fun onRequestDone(task: BidRequester) {
        // A stale requester finishing late must not overwrite the state of the current round.
        if (task != requestTask) {
            logWarning("Bidding request done Task mismatch")
            return
        }
        requestTask = null
        winner = if (task.isFilled) {
            // After sorting, bidItems[0] is the best bid under compare, which the controller is
            // notified about and which becomes the winner.
            bidItems.sortWith(this)
            controller.notifyAdStatus(bidItems[0])
            bidItems[0]
        } else null
        // The waterfall starts whether or not a bid was filled.
        controller.startWaterfall()
    }

    @WorkerThread
    internal fun sendWinWaterfall(price: Double) {
        if (noticeTask != null) {
            logWarning("Bidding Wins Waterfall called but previously task not completed")
            return
        }
        // The waterfall price is passed as the starting clearing price, which BiddingTask may
        // raise to a second price.
        BiddingTask(this, winner, true, price, BiddingUnit.LOSS_REASON_NOT_HIGHEST_RTB_BIDDER).also {
            noticeTask = it
            CASHandler.postIO(it)
        }
    }

    @WorkerThread
    internal fun sendLossWaterfall(price: Double) {
        if (noticeTask != null) {
            logWarning("Bidding Loses Waterfall called but previously task not completed")
            return
        }
        // The winner is cleared first, so the loss task has no unit to skip and notifies every
        // cached unit.
        winner = null
        BiddingTask(this, null, false, price, BiddingUnit.LOSS_REASON_NOT_HIGHER_THAN_WATERFALL)
            .also {
                noticeTask = it
                CASHandler.postIO(it)
            }
    }

    @WorkerThread
    internal fun onWinNoticeDone(task: BiddingTask) {
        if (task != noticeTask) {
            logWarning("Bidding Win notice done Task mismatch")
            return
        }
        logMessage("Bidding Win notice complete", winner?.network ?: "", true)
        noticeTask = null
        // Loading starts only after the network has acknowledged the win notice.
        winner?.also { loadUnit(it) }
    }

    internal fun onNoticeDone(task: BiddingTask) {
        // Clears the guard after loss notices without loading anything; a mismatched task is
        // ignored silently.
        if (task == noticeTask) noticeTask = null
    }

    @WorkerThread
    private fun loadUnit(unit: BiddingUnit) {
        logMessage("Begin load Ad content", unit.network, true)
        try {
            (unit.agent ?: unit.initAgent()).also {
                unit.initAgent(it, this)
                it.loadListener = this
                // An agent with content already cached skips the loader and completes at once.
                if (it.isAdCached) onLoaded(it)
                else {
                    loader.load(it)
                    loader.start()
                }
            }
        } catch (e: Throwable) {
            logWarning("Load content failed: $e", unit.network)
            loader.cancel()
            // Marks the unit failed with the same arguments as the non-status-2 branch of
            // onFailedToLoad.
            unit.onRequestFailed(360_000L, 3)
            controller.notifyAdStatus(unit)
            // Select next cached unit
            bidItems.sortWith(this)
            // The next cached unit in compare order replaces the winner, or null if the first unit
            // is not cached, before the controller re-evaluates.
            winner = if (bidItems[0].isAdCached) bidItems[0] else null
            controller.onBidWaterfall()
        }
    }

    private fun sendLoseNotices() {
        if (noticeTask != null) {
            logWarning("Send Loses Other bid called but previously task not completed")
            return
        }
        // The winner is excluded from these notices; the 0.0 price is replaced by the winner's cpm
        // inside BiddingTask.
        BiddingTask(this, winner, false, 0.0, BiddingUnit.LOSS_REASON_NOT_HIGHEST_RTB_BIDDER).also {
            noticeTask = it
            CASHandler.postIO(it)
        }
    }

    /**
     * Hands out the winner's agent and detaches it from the unit and the manager; if the winner
     * has no agent, null is returned and the winner is kept.
     */
    fun takeAgent() = winner?.let { unit ->
        unit.agent?.also {
            winner = null
            unit.resetBid()
            unit.agent = null
        }
    }

    internal val winnerCpm: Double
        get() = winner?.cpm ?: -4.0

    override val context: Context?
        get() = controller.contextRef.get()

    @WorkerThread
    override fun onLoaded(agent: MediationAgent) {
        loader.cancel()
        // Load success, send loses notices to networks
        sendLoseNotices()
        controller.onBidLoaded()
    }

    @WorkerThread
    override fun onFailedToLoad(agent: MediationAgent) {
        loader.cancel()
        // With agent status 2 the unit is marked timed out and the agent's listener is passed to
        // the winner unit; otherwise the listener is detached and the unit is marked failed.
        if (agent.currStatus == 2) {
            // Notify network about failed bid
            winner?.also {
                it.onRequestTimeout()
                controller.notifyAdStatus(it)
            }
            agent.loadListener = winner
        } else {
            agent.loadListener = null
            // Notify network about failed bid
            winner?.also {
                it.onRequestFailed(360_000L, 3)
                controller.notifyAdStatus(it)
            }
        }
        // Select next cached unit
        bidItems.sortWith(this)
        winner = if (bidItems[0].isAdCached) bidItems[0] else null
        controller.onBidWaterfall()
    }

    override fun onAgentAttached(agent: MediationAgent) = Unit

    override fun logMessage(message: String, verbose: Boolean) {
        logMessage(message, null, verbose)
    }

    fun logMessage(message: String, network: String?, verbose: Boolean) {
        // In native debug mode, verbose messages go to Log.v only, while others go to Log.d and
        // the log listener; outside debug mode only non-verbose messages reach the listener.
        if (AdapterRegistry.isNativeDebugMode) {
            formatLog(message, network).also {
                if (verbose) Log.v("CAS", it)
                else {
                    Log.d("CAS", it)
                    AdapterRegistry.logListener?.addLog(it)
                }
            }
        } else if (!verbose) {
            AdapterRegistry.logListener?.addLog(formatLog(message, network))
        }
    }

    override fun logWarning(message: String) = DebugLog.w(formatLog(message, null))
    fun logWarning(message: String, network: String) =
        DebugLog.w(formatLog(message, network))

    /**
     * Example: mask "101" and network "AdMob" give "101 Bidding | [AdMob] text"; a null or empty
     * network omits the brackets.
     */
    private fun formatLog(message: String, network: String?): String {
        val mask = AdapterRegistry.getActiveMask()
        return if (network.isNullOrEmpty()) "$mask Bidding | $message"
        else "$mask Bidding | [$network] $message"
    }

    /**
     * Units that are cached with status 0 sort before all others, and ties are ordered by
     * lastPrice descending. Example: cached A at 2.0 precedes uncached B at 5.0, but if both are
     * cached, B precedes A.
     */
    override fun compare(o1: BiddingUnit, o2: BiddingUnit): Int {
        val cached1 = o1.isAdCached && o1.currStatus == 0
        val cached2 = o2.isAdCached && o2.currStatus == 0
        if (!cached1 || !cached2) {
            if (cached1) return -1
            else if (cached2) return 1
        }
        return o2.lastPrice.compareTo(o1.lastPrice)
    }
}
