/*
 * Walks the manager's list of bidding units one at a time, asking each unit for a bid against the
 * current floor price and pausing after each started request until a callback re-posts this
 * runnable. poolIndex persists across passes, so every re-run of run() resumes at the next unit;
 * onBidSuccess, onBidFailed and onMediationInitialized re-post it through CASHandler. bidTracker
 * marks the one unit whose response still counts, and only that unit's reply continues the walk.
 * Each winning or cached bid raises the floor that later units must beat, and the walk ends with
 * manager.onRequestDone once the list is used up.
 */
package com.cleversolutions.internal.bidding

import androidx.annotation.WorkerThread

import com.cleversolutions.adapters.fairbid.FunctionRunnable
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationInitListener
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ServiceContext
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.AgentLoader
import com.cleversolutions.internal.mediation.MediationCallback

import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode

internal class BidRequester(
    val manager: BiddingManager, floor: Double
) : Runnable, MediationInitListener {

    /**
     * Position of the next unit in manager.bidItems; it advances when a unit is taken and is
     * rewound by one when that unit's adapter must initialize first.
     */
    private var poolIndex = 0
    private val bidTracker = AgentLoader()
    private var filled = false
    var floor = floor
        private set
    /**
     * The floor is truncated toward zero to two decimals and sent to bidders as text, so 1.239
     * becomes "1.23"; building the BigDecimal from toString avoids the long binary expansion of
     * the double.
     */
    private var floorStr = BigDecimal(floor.toString()).setScale(2, RoundingMode.DOWN).toPlainString()
    private val bidTask = BidTask()

    val isFilled: Boolean
        get() = filled

    /**
     * Only ever raises the floor, so a lower cpm never loosens it, and floorStr is kept in step
     * for the next bid.
     */
    private fun updateFloor(value: Double) {
        if (floor < value) {
            floor = value
            floorStr = BigDecimal(value.toString()).setScale(2, RoundingMode.DOWN).toPlainString()
        }
    }

    @WorkerThread
    override fun run() {
        while (poolIndex < manager.bidItems.size) {
            // Cancel previous
            bidTracker.cancel()
            if (!CASHandler.validateOrPost(this)) {
                MediationCallback.reportFail(manager, "Request was postponed.", false)
                return
            }
            var bid: BiddingUnit? = null
            try {
                // Incrementing here means a unit that throws or is skipped is not taken again in
                // this walk.
                bid = manager.bidItems[poolIndex++]
                if (bid.isAdCached) {
                    manager.logMessage("Bid already filled", bid.network, true)
                    updateFloor(bid.cpm)
                    filled = true
                    continue
                }

                if (!bid.isRequestAllowed) {
                    manager.logMessage("The delay before request has not yet passed.", bid.network, true)
                    continue
                }
                // Skip a unit whose last price is below the floor, unless it is the first one
                if (poolIndex > 1 && bid.lastPrice > 0 && bid.lastPrice < floor) {
                    // For example, with a floor of 2.0 a unit last priced at 1.5 lands here, while
                    // a unit with lastPrice 0 is still requested.
                    manager.logMessage("Skipped with floor: $floor", bid.network, true)
                    continue
                }

                // Units whose network has no registered adapter are passed over without a log
                // entry.
                val wrapper = AdapterRegistry.findAdapter(bid.network) ?: continue

                when (wrapper.state) {
                    0 -> {
                        manager.logMessage("Begin request", bid.network, true)
                        // The unit reports back through this listener, and the weak reference lets
                        // the requester be collected while a bid is outstanding.
                        bid.listener = WeakReference(this)
                        bidTracker.activate(bid)
                        notifyBidStatus(bid)
                        if (bid.callBidFromIOThread) {
                            // BidTask runs later on the IO thread and finds this unit at poolIndex
                            // - 1, because poolIndex was already advanced.
                            CASHandler.postIO(FunctionRunnable(bidTask))
                        } else {
                            bidTracker.startLatency()
                            bid.bid(ServiceContext.context, if (AdapterRegistry.testMode == true) 1 else 0, manager.controller.settings, floorStr)
                        }
                        // Only one bid is in flight at a time; the walk resumes when onBidSuccess
                        // or onBidFailed re-posts this runnable.
                        return
                    }
                    1, 4 -> {
                        // Retry this unit after init
                        poolIndex--
                        // Wait for init done
                        wrapper.subscribeOnInit(this)
                        // Ask init again
                        wrapper.initialize()
                        // onMediationInitialized re-posts this runnable, which then retries the
                        // same unit.
                        return
                    }
                    else -> {
                        // Ignore adapter
                        manager.logMessage("Skipped. Not initialized: " +
                            wrapper.errorMessage, bid.network, true)
                    }
                }
            } catch (ex: Throwable) {
                // A throw before a unit is taken is swallowed and the loop continues; with a unit,
                // it is failed, and this pass ends if the unit was active, as its failure re-posts
                // this runnable.
                if (bid != null) {
                    val error = BiddingError(ex.toString())
                    val active = bidTracker.isActiveResponse(bid)
                    bid.onBidRequestFailed(error, null, 360000L)
                    if (active) return
                }
            }
        }
        // All from pool are used
        manager.onRequestDone(this)
    }

    private inner class BidTask : () -> Unit {
        override fun invoke() {
            // Recovers the unit that run() just took; an index outside the pool is only logged,
            // not requested.
            val index = poolIndex - 1
            if (index > -1 && index < manager.bidItems.size) {
                val bid = manager.bidItems[index]
                try {
                    bid.bid(ServiceContext.context, if (AdapterRegistry.testMode == true) 1 else 0, manager.controller.settings, floorStr)
                } catch (ex: Throwable) {
                    bid.onBidRequestFailed(BiddingError(ex.toString()), null, 360000L)
                }
            } else manager.logWarning("Internal error on try request wrong index $index "
                + "but pool size ${manager.bidItems.size}")
        }

    }

    /**
     * The status change reaches the controller through CASHandler's post queue rather than on the
     * calling thread.
     */
    fun notifyBidStatus(bidding: BiddingUnit) {
        CASHandler.post(object : Runnable {
            override fun run() {
                manager.controller.notifyAdStatus(bidding)
            }
        })
    }

    fun onBidSuccess(bidding: BiddingUnit) {
        filled = true
        val newPrice = bidding.cpm
        updateFloor(newPrice)
        // Only the tracked unit's response resumes the walk; a late reply still raises the floor
        // and is logged, but it does not re-post run().
        val logMessage = if (bidTracker.isActiveResponse(bidding)) {
            bidTracker.cancel()
            CASHandler.post(this)
            "Bid success in ${bidding.lastResponseTime} millis: $newPrice"
        } else "Bid success after timeout: $newPrice"

        if (bidding.demandSource == bidding.network)
            manager.logMessage(logMessage, bidding.network, false)
        else manager.logMessage(logMessage +
            " from ${bidding.demandSource}", bidding.network, false)
        // Extra response details are logged only when device logging is on and the response object
        // is non-empty.
        if (DeviceInfo.isLoggingEnabled) {
            val response = bidding.bid
            val actionInfo = response?.obj
            if (response != null && actionInfo != null && actionInfo.length() != 0) {
                manager.logMessage(actionInfo.toString(), bidding.network, true)
            }
        }
        notifyBidStatus(bidding)
    }

    fun onBidFailed(bidding: BiddingUnit, error: BiddingError) {
        manager.logMessage("Bid failed: " + error.message +
            " Code:" + error.code, bidding.network, true)
        if (DeviceInfo.isLoggingEnabled) {
            val obj = error.response
            if (obj != null) {
                manager.logMessage(obj.toString(), bidding.network, true)
            }
        }
        notifyBidStatus(bidding)
        // As in onBidSuccess, a failure resumes the walk only for the tracked unit.
        if (bidTracker.isActiveResponse(bidding)) {
            bidTracker.cancel()
            CASHandler.post(this)
        }
    }

    @WorkerThread
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Fired after an adapter in state 1 or 4 finishes initializing; the re-run retries the
        // unit that poolIndex was rewound to.
        CASHandler.post(this)
    }
}
