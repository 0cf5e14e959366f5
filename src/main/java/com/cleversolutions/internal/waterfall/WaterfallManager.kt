/*
 * Runs a level-by-level ad waterfall for one ad type. Each slot in netData gets a mediation agent,
 * created through its network's adapter, and the walk requests one agent at a time. run() walks
 * the slots from agentIndex. It pauses while an adapter initializes or a request is in flight. The
 * onLoaded and onFailedToLoad callbacks then either resume the walk or end it. agentsByNetwork
 * lets only one agent per network request at a time. finishWaterfall either lowers currentLevel
 * and hands control back to the controller, or resolves bidding. setFloor should come before
 * start(), which resets the walk and posts run() to CASHandler.
 */
package com.cleversolutions.internal.waterfall

import android.content.ActivityNotFoundException
import android.content.Context
import android.util.Log

import androidx.annotation.WorkerThread

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.InvalidMediationAgent
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.AgentLoader
import com.cleversolutions.internal.mediation.BannerMediationManager
import com.cleversolutions.internal.mediation.BidInfoProvider
import com.cleversolutions.internal.mediation.MediationCallback
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.MediationController

internal class WaterfallManager(
    private val type: AdType,
    private val controller: MediationController,
    private val netData: List<MediationInfoData>,
    private var currentLevel: Int,
    private val levelLimit: Int
) : Runnable, MediationInitListener, MediationCallback, BidInfoProvider {

    /**
     * Only one agent loads through this at a time; the callbacks use isCurrent to tell the active
     * request from stale ones.
     */
    private val agentLoader = AgentLoader()
    /**
     * Slots match netData by index; null means no agent has been built for that entry yet.
     */
    private val agents = arrayOfNulls<MediationAgent>(netData.size)
    /**
     * Network name mapped to the agent whose request is in flight, so two levels of the same
     * network never load at once.
     */
    private val agentsByNetwork = LinkedHashMap<String, MediationAgent>()
    /**
     * Agents whose cpm is below this stop the walk; -5.0 is also what getNextCpm returns when
     * nothing qualifies.
     */
    private var floor: Double = -5.0
    /**
     * Starting at agents.size keeps onLoaded from finishing anything until start() resets this to
     * 0.
     */
    private var agentIndex = agents.size

    override val context: Context?
        get() = controller.contextRef.get()

    @WorkerThread
    private fun getEcpm(data: MediationInfoData): Double {
        // The eCPM list is indexed by the entry's position in settings.providers, not in netData.
        // With providers [A, B, C] and rEcpm [2.5, 1.0], entry C (index 2) falls outside the list
        // and gets -1.0.
        val settings = controller.parent.settingsData
        val ecpm = when (type) {
            AdType.Banner -> settings.bEcpm
            AdType.Interstitial -> settings.iEcpm
            AdType.Rewarded -> settings.rEcpm
            else -> return -1.0
        }
        if (ecpm.isNotEmpty()) {
            val index = settings.providers.indexOf(data)
            if (index > -1 && index < ecpm.size) {
                return ecpm[index].toDouble()
            }
        }
        return -1.0
    }

    @WorkerThread
    private fun createBannerAgent(
        adapter: MediationAdapter,
        data: MediationInfoData
    ): MediationBannerAgent {
        // This cast only holds for Banner, the only type that reaches this method.
        val bannerController = controller as BannerMediationManager
        val bannerAgent = try {
            adapter.initBanner(data, bannerController.adSize)
        } catch (e: NotImplementedError) {
            adapter.initBanner(data)
        }
        bannerAgent.size = bannerController.adSize
        bannerAgent.validateSize()
        return bannerAgent
    }

    @WorkerThread
    private fun initAgent(
        index: Int,
        adapter: MediationAdapter,
        data: MediationInfoData
    ): Boolean {
        // ActivityNotFoundException leaves the slot null and returns false, so the entry can be
        // built again later. Any other throwable stores an InvalidMediationAgent with code 6,
        // which counts as created and returns true.
        val agent = try {
            val agent = when (type) {
                AdType.Banner -> createBannerAgent(adapter, data)
                AdType.Rewarded -> adapter.initRewarded(data)
                AdType.Interstitial -> adapter.initInterstitial(data)
                else -> throw NotImplementedError()
            }
            agent.index = index
            agent.loadListener = this
            agent.log("Agent created", true)
            agent
        } catch (e: ActivityNotFoundException) {
            logMessage("${data.net} Init Agent delayed: $e")
            null
        } catch (t: Throwable) {
            logMessage("${data.net} Init agent failed: $t")
            InvalidMediationAgent(index, 6, t.localizedMessage)
        }
        // The slot is overwritten even with null, replacing any earlier agent at this index.
        agents[index] = agent
        return if (agent != null) {
            agent.initManager(type, this, getEcpm(data), data)
            controller.notifyAdStatus(agent)
            true
        } else {
            false
        }
    }

    /**
     * Works only in native debug mode. Slots [null, cached agent in status 0, agent in status 3]
     * print ".+-". Statuses 4 and 6 share '_', 7 and 8 share '>', and unknown statuses give '?'.
     */
    private fun logWaterfall() {
        if (AdapterRegistry.isNativeDebugMode) {
            val message = StringBuilder(controller.typeName + " Waterfall:")
            // One symbol per agent, chosen by its current status
            for (agent in agents) {
                message.append(
                    when (agent) {
                        null -> '.'
                        else -> when (agent.currStatus) {
                            0 -> if (agent.isAdCached) '+' else '*'
                            1 -> '~'
                            2 -> 'T'
                            3 -> '-'
                            4, 6 -> '_'
                            7, 8 -> '>'
                            else -> '?'
                        }
                    }
                )
            }
            Log.v("CAS", message.toString())
        }
    }

    /**
     * Returns the backing array itself, so callers see later slot changes.
     */
    fun getAgents() = agents

    fun setFloor(price: Double) {
        floor = price
    }

    fun getCachedAgent(): MediationAgent? {
        // Takes the first cached agent in netData order, not the highest-priced one.
        return agents.firstOrNull { it != null && it.isAdCached }
    }

    /**
     * Scans in netData order and returns the first price strictly below minExclusive. Unbuilt
     * slots use the settings eCPM, and status-3 agents get a price that can never match. With
     * minExclusive 3.0 and slots [unbuilt at 4.0, agent at 2.0], 4.0 fails the test and 2.0 is
     * returned. An unbuilt slot with no configured eCPM yields -1.0.
     */
    fun getNextCpm(minExclusive: Double): Double {
        agents.forEachIndexed { index, agent ->
            val price = when {
                agent == null -> getEcpm(netData[index])
                agent.currStatus != 3 -> agent.cpm
                else -> minExclusive + 1.0
            }
            if (price < minExclusive) return price
        }
        return -5.0
    }

    fun start() {
        agentIndex = 0
        logMessage("Start request with floor: $floor")
        // Posted rather than run inline, so the walk happens on CASHandler.
        CASHandler.post(this)
    }

    @WorkerThread
    private fun tryInitAgent(agent: MediationAgent?, data: MediationInfoData): Int {
        val adapter = AdapterRegistry.findAdapter(data.net)
        if (adapter == null) {
            if (agent == null) {
                val errorAgent = InvalidMediationAgent(
                    agentIndex,
                    5,
                    "Adapter not found"
                )
                errorAgent.initManager(type, this, -1.0, data)
                agents[agentIndex] = errorAgent
            } else {
                agent.message = "SDK not found"
            }
            return 0
        }
        // 0: adapter ready, 1: initialization in progress, 4: not initialized yet
        when (adapter.state) {
            0 -> {
                if (initAgent(agentIndex, adapter, data)) {
                    return 1
                }
            }
            1 -> {
                // agentIndex stays put, so onMediationInitialized resumes at this same slot.
                adapter.subscribeOnInit(this)
                return -1
            }
            4 -> {
                adapter.subscribeOnInit(this)
                adapter.initialize()
                return -1
            }
        }
        return 0
    }

    @WorkerThread
    private fun requestAd(agent: MediationAgent): Boolean {
        if (agent.currStatus == 1) {
            // Agent is already waiting for a MediationNetwork Call
            return true
        }
        try {
            if (!agent.isRequestAllowed) return false
            if (agent.currStatus == 2) {
                agent.currStatus = 0
                agent.message = ""
                removeFromRequests(agent)
            } else if (agent.currStatus == 3) {
                agent.currStatus = 0
                agent.message = ""
            }
            if (agent.isAdCached) {
                // Agent is ready to use
                agent.onRequestSuccess()
                return true
            }

            val network = netData[agent.index].net
            // Check another waterfall level is already processed this network
            val current = agentsByNetwork[network]
            if (current != null && current != agent) {
                agent.message = "Another is already processed"
                return false
            }
            agent.log("Begin request", true)
            // The claim is set before loading starts, so another level of this network meets it at
            // the check above.
            agentsByNetwork[network] = agent
            agentLoader.setAgent(agent)
            agentLoader.start()
            onAgentStatusChanged(agent)
            return true
        } catch (t: Throwable) {
            Log.e("CAS", "Catch ${type.name}\t[${agent.network}] request error: :${t.javaClass.name}", t)
            // A throwing request puts the agent in an error state for 120000 ms and drops its
            // network claim.
            agent.setErrorState(t.toString(), 120000L)
            removeFromRequests(agent)
            return false
        }
    }

    @WorkerThread
    private fun removeFromRequests(agent: MediationAgent) {
        // Removes the claim only if this agent owns it, so an in-flight request from another level
        // keeps its claim.
        if (agentsByNetwork.isNotEmpty()) {
            val network = netData[agent.index].net
            if (agentsByNetwork[network] == agent) {
                agentsByNetwork.remove(network)
            }
        }
    }

    /**
     * Levels count down. With currentLevel 3 and levelLimit 1, the first finish moves to level 2
     * and restarts. The next moves to level 1. At level 1 finishing resolves bidding instead.
     */
    fun hasNextLevel(): Boolean = currentLevel > levelLimit

    @WorkerThread
    private fun finishWaterfall() {
        logWaterfall()
        if (hasNextLevel()) {
            currentLevel--
            if (getCachedAgent() != null) controller.notifyLoaded()
            controller.startBiddingOrWaterfall()
        } else {
            controller.resolveBidding()
        }
    }

    /**
     * Rebuilds the agent at its own slot, replacing the old one; it does not restart the walk.
     */
    fun tryFreeAgent(agent: MediationAgent) {
        val index = agent.index
        if (index > -1 && index < netData.size) {
            val data = netData[index]
            val adapter = AdapterRegistry.findAdapter(data.net)
            if (adapter == null) {
                logWarning("Try Free agent but Network Adapter not found.")
            } else {
                initAgent(index, adapter, data)
            }
        } else {
            logWarning("Try Free agent with invalid index: $index")
        }
    }

    //region Waterfall Processing
    @WorkerThread
    override fun run() {
        // If the handler refuses this pass, agentIndex is left as it is, so a later run resumes at
        // the same slot.
        if (!CASHandler.validateOrPost(this)) {
            logMessage("Request was postponed.", true)
            return
        }
        while (agentIndex < agents.size) {
            val data = netData[agentIndex]
            // Only entries with lvl at or above currentLevel are walked. With currentLevel 2, lvl
            // 3 and lvl 2 run and lvl 1 is skipped. Lowering the level brings lvl 1 in, and
            // earlier entries pass through requestAd again.
            if (data.lvl < currentLevel) {
                agentIndex++
                continue
            }
            var agent = agents[agentIndex]
            // Invalid agents get another build attempt on every pass.
            if (agent == null || agent is InvalidMediationAgent) {
                val result = tryInitAgent(agent, data)
                if (result < 0) {
                    // Wait for Adapter initialization complete
                    return
                }
                if (result == 0) {
                    // Result without created Agent!
                    // Skip processing this level
                    agentIndex++
                    continue
                }
                // Result with newly created Agent!
                // Try to use in floop right away
                agent = agents[agentIndex] ?: continue
            }
            // Leaves the loop entirely, so no later slot is tried this pass and finishWaterfall
            // runs.
            if (agent.cpm < floor) {
                // Skip processing after floor is reached
                logMessage("Skipped with floor $floor", true)
                break
            }
            // Start ad request for this provider agent
            if (requestAd(agent)) {
                return
            }
            agentIndex++
        }
        // Going to the next level or bidding resolve
        finishWaterfall()
    }

    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // One of the ad providers has been initialized
        run()
    }
    //endregion

    //region Callback handlers
    override fun onAgentStatusChanged(agent: MediationAgent) {
        // Statuses 7 and 8 also make the controller start a load.
        controller.notifyAdStatus(agent)
        if (agent.currStatus == 7 || agent.currStatus == 8) {
            controller.startLoad()
        }
    }

    override fun onLoaded(agent: MediationAgent) {
        // A late load can still finish the walk. With agentIndex 4 and an agent at index 2
        // loading, the walk ends. An agent at index 5 loading while agentIndex is 2 is ignored.
        // Setting agentIndex to agents.size also makes later loads inert.
        removeFromRequests(agent)
        if (agentLoader.isCurrent(agent)) {
            agentLoader.cancel()
        }

        // Check if the waterfall is still processing up to this agent
        val index = agentIndex
        if (index < agents.size && index >= agent.index) {
            // Finish processing the waterfall by skipping
            // the remaining Agents as we have already cached one
            agentIndex = agents.size
            finishWaterfall()
        }
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        // Only the loader's current agent advances the walk; other failures just release their
        // network claim.
        removeFromRequests(agent)
        if (agentLoader.isCurrent(agent)) {
            agentLoader.cancel()
            agentIndex++
            run()
        }
    }
    //endregion

    //region Log Features
    private fun formatLog(message: String): String {
        return controller.typeName + " Waterfall | " + message
    }

    override fun logMessage(message: String, verbose: Boolean) {
        // In debug mode, verbose messages go only to Log.v, while others go to Log.d and the
        // listener. Outside debug mode only non-verbose messages reach the listener.
        if (AdapterRegistry.isNativeDebugMode) {
            val logMetadata = formatLog(message)
            if (verbose) {
                Log.v("CAS", logMetadata)
            } else {
                Log.d("CAS", logMetadata)
                AdapterRegistry.logListener?.addLog(logMetadata)
            }
        } else if (!verbose) {
            AdapterRegistry.logListener?.addLog(formatLog(message))
        }
    }

    override fun logWarning(message: String) {
        Log.w("CAS", formatLog(message))
    }

    fun logAnalytics() {
        // Skipped in demo mode, when analytics collection is off, or when offline.
        if (controller.parent.isDemoAdMode
            || !controller.settings.analyticsCollectionEnabled
            || !CASHandler.isNetworkConnected()
        ) return
        var candidatesFound = 0      // Number of created agents
        var candidatesInitiated = 0  // Number of agents with a request in progress
        var candidatesWorking = 0    // Number of agents in any other non-idle status
        agents.forEach {
            if (it != null) {
                candidatesFound++
                if (it.currStatus == 1)
                    candidatesInitiated++
                else if (it.currStatus != 0)
                    candidatesWorking++
            }
        }
        // A cached agent in status 0 counts only toward candidatesFound. For [null, status 1,
        // status 3], found is 2, initiated 1 and working 1, giving "LoadInProgress". When every
        // created agent is in a status other than 0 and 1, the reason is "NoFillAll".
        val reason = when {
            candidatesFound == 0 && candidatesWorking == 0 -> "InitInProgress"
            candidatesFound == candidatesWorking -> "NoFillAll"
            candidatesInitiated == 0 -> "LoadNotBegin"
            else -> "LoadInProgress"
        }
        CASAnalytics.logError(type.name, "ShowSkipped", reason)
    }

    /**
     * Returns the list passed to the constructor.
     */
    fun getNetData(): List<MediationInfoData> = netData

    //endregion
}
