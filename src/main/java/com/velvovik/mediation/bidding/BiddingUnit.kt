/*
 * Implements a mediation unit that gets its price from a bid, either by posting a request and
 * parsing an OpenRTB-style response or through a MediationAgent that reports back through the load
 * listener. A successful response stores a BidResponse, and onRequestSuccess checks its price and
 * markup before reporting the price to a BiddingManager. Failures, expiry and disposal all go
 * through cancelAuction, which sends a loss notice while a bid is held. The shared fields bid,
 * agent and expireTime must be cleared together, which disposeAd and disposeBid do. Win and loss
 * notices are sent as GET requests built from the stored bid.
 */
package com.velvovik.mediation.bidding

import android.util.Log
import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.WorkerThread
import com.velvovik.internal.ClassLoaderUtils
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.internal.consent.ConsentLog
import com.velvovik.internal.mediation.BidUnitListener
import com.velvovik.internal.mediation.MediationManager
import com.velvovik.internal.services.HttpRequestTask
import com.velvovik.internal.services.HttpResponse
import com.velvovik.internal.services.HttpResponseListener
import com.velvovik.internal.services.Session
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob
import com.cleversolutions.ads.AdType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import java.lang.ref.WeakReference

abstract class BiddingUnit(
    type: Int,
    data: MediationInfo,
    placementId: String
) : MediationUnit(placementId, data),
    BidUnitListener, HttpResponseListener {

    // The flag 8 is kept only when the type is exactly 8
    val type = if (type != 8) {
        // Clears bit 8 from any other combination, so 9 becomes 1 (Banner in getAdType) and 12
        // becomes 4 (Rewarded).
        type and 8.inv()
    } else type

    /**
     * Compared with each bid's "impid" when a response holds several bids, and cleared by
     * disposeBid.
     */
    var auctionId = ""
    /**
     * When this differs from getNetwork(), the debug success log names it as the demand source.
     */
    var demandSource: String = data.net

    var bid: BidResponse? = null

    var agent: MediationAgent? = null

    /**
     * Holds the CPM from the last successful bid or from toggleIgnoreMode, and is reset to 0.0 by
     * setErrorDelay.
     */
    var lastPrice = 0.0
        private set
    /**
     * When set, setErrorDelay reports status 33 as 41.
     */
    internal var isFloorApplied = false

    /**
     * Zero means no expiry window is running; otherwise this is an epoch time in milliseconds
     * after which isAdCached reports false.
     */
    private var expireTime = 0L
    private var impressionTimer: CASJob? = null

    init {
        setPriceAccuracy(1)
    }

    /**
     * Clears the expiry, sends a loss notice with the given reason while a bid is held, and
     * releases the unit if a bid or agent was held. A failing notice is logged rather than thrown,
     * so teardown always continues.
     */
    private fun cancelAuction(reason: Int) {
        expireTime = 0L
        if (bid != null) {
            runCatching {
                sendNotice(AuctionNotice(reason, 0.0, ""))
            }.onFailure {
                val manager = getManager()
                if (manager != null) {
                    ConsentLog.log(manager.logPrefix(), ": ", it.toString(), Log.ERROR, "CAS.AI")
                }
            }
        }
        if (bid != null || agent != null) {
            ClassLoaderUtils.release(this)
        }
    }

    open fun getAdMarkup(): String? {
        return bid?.adm
    }

    override fun getCpm(): Double {
        return bid?.price ?: 0.0
    }

    override fun getAdType(): AdType {
        return when (type) {
            1 -> AdType.Banner
            2 -> AdType.Interstitial
            4 -> AdType.Rewarded
            8 -> AdType.Native
            64 -> AdType.AppOpen
            else -> AdType.None
        }
    }

    /**
     * A held bid counts as cached only while its expiry, if one is set, has not passed and the
     * status code is 3.
     */
    override fun isAdCached(): Boolean {
        if (bid == null) return false
        if (expireTime != 0L && expireTime <= System.currentTimeMillis()) {
            return false
        }
        return getStatusCode() == 3
    }

    @WorkerThread
    internal fun isAdCachedAndNotExpired(): Boolean {
        if (isAdCached()) return true
        if (expireTime != 0L) {
            // Cancels with reason 102 when no agent was created, otherwise with reason 2, but only
            // when an expiry had been set.
            cancelAuction(if (agent == null) 102 else 2)
        }
        return false
    }

    override fun toggleIgnoreMode() {
        // Records the price before the base class switches mode: 0.0 when the status is 73, else
        // the current bid price.
        lastPrice = if (getStatusCode() == 73) {
            0.0
        } else {
            getCpm()
        }
        super.toggleIgnoreMode()
    }

    @Deprecated("No longer used")
    protected fun setExpiredDelay() {

    }

    /**
     * The first call starts a five-minute window (300000 ms) and reports false; later calls report
     * true once that window has passed.
     */
    protected fun isExpired(): Boolean {
        if (expireTime == 0L) {
            expireTime = System.currentTimeMillis() + 300000
            return false
        }
        return expireTime < System.currentTimeMillis()
    }

    @Deprecated("No longer used")
    open fun tryConnectingMediation(mediation: String, data: MediationInfo) = false

    @WorkerThread
    @EmptySuper
    open fun bid(request: BidRequest) {
        throw NotImplementedError()
    }

    @WorkerThread
    abstract fun initAgent(): MediationAgent

    protected fun initAgentOnBidRequest(agent: MediationAgent) {
        // Throws a NullPointerException if no manager is attached yet.
        initAgent(agent, getManager()!!)
    }

    protected fun setSelfLoadListenerFor(agent: MediationAgent) {
        agent.setLoadListener(this)
    }

    /**
     * Hands the agent the current bid price, network info, price accuracy and creative id before
     * storing it, so the agent starts with the unit's values.
     */
    internal fun initAgent(agent: MediationAgent, manager: MediationManager) {
        agent.initManager(manager, getCpm(), getNetworkInfo())
        agent.setPriceAccuracy(getPriceAccuracy())
        agent.setCreativeIdentifier(getCreativeIdentifier())
        this.agent = agent
    }

    @CallSuper
    @WorkerThread
    override fun disposeAd() {
        // The base class is disposed first; then the agent is detached from its manager and
        // released, and only then is the bid state cleared.
        super.disposeAd()
        agent?.let {
            it.setManager(null)
            ClassLoaderUtils.release(it)
            agent = null
        }
        disposeBid()
    }

    @CallSuper
    @WorkerThread
    open fun disposeBid() {
        bid = null
        auctionId = ""
        expireTime = 0L
        impressionTimer?.cancel()
        impressionTimer = null
        @Suppress("DEPRECATION")
        resetBid()
    }

    @Deprecated("Use Dispose Ad instead", ReplaceWith("disposeAd()"))
    open fun resetBid() {

    }

    @Deprecated("No longer supported")
    open fun onBidResponse(response: JSONObject) {
    }

    @Deprecated("No longer supported")
    protected fun updateBid(response: JSONObject) {
    }

    @WorkerThread
    override fun onRequestSuccess() {
        // A response without a positive price or without markup is turned into a failure with
        // cancel reasons 9 and 7, so a BidResponse parsed with the default price 0.0 ends here.
        if (getCpm() <= 0.0) {
            cancelAuction(9)
            onRequestFailed("Missing bid price", 0, -1)
            return
        }
        val markup = getAdMarkup()
        if (markup.isNullOrEmpty()) {
            cancelAuction(7)
            onRequestFailed("Missing ad markup", 0, -1)
            return
        }
        lastPrice = getCpm()
        val ecpmText = Session.formatForPrice.format(lastPrice)
        // Stores the formatted price text through setError, as formatted by
        // Session.formatForPrice.
        setError(ecpmText)
        val logManager = getManager()
        if (logManager != null && Session.debugMode) {
            var message = "Bid success: $ecpmText [${getLastResponseTime()} ms]"
            if (demandSource != getNetwork()) {
                message = "$message from $demandSource"
            }
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "${logManager.logPrefix()} [${getNetworkInfo().getIdentifier()}] $message"
            )
        }

        super.onRequestSuccess()

        val manager = getManager() as? BiddingManager
        if (manager != null) {
            manager.priceHandler.setUnitState(this, 1)
            val timeout = manager.timeoutJob
            if (timeout != null) {
                (timeout.owner.reference?.get() as BiddingManager?)?.priceHandler?.setPrice(getCpm())
                CASHandler.post(timeout)
                // Only the unit targeted by the pending timeout job cancels it; a response from
                // any other unit is logged as no longer current.
                if (timeout.job.isTarget(this)) {
                    timeout.job.cancel()
                } else {
                    val owner = timeout.owner.reference?.get() as BiddingManager?
                    if (owner != null && Session.debugMode) {
                        Log.println(
                            Log.VERBOSE,
                            "CAS.AI",
                            "${owner.logPrefix()} [${getNetworkInfo().getIdentifier()}] Bid response is not actual"
                        )
                    }
                }
            } else {
                // With no pending timeout, the price is recorded and onNoBid is called directly.
                manager.priceHandler.setPrice(getCpm())
                manager.priceHandler.onNoBid()
            }
        }
    }

    @WorkerThread
    override fun onRequestTimeout() {
        super.onRequestTimeout()

        val logManager = getManager()
        if (logManager != null && Session.debugMode) {
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "${logManager.logPrefix()} [${getNetworkInfo().getIdentifier()}] Bid Timeout"
            )
        }

        (getManager() as? BiddingManager)?.onBidFailed(this)
    }

    @WorkerThread
    protected fun onBidRequestFailed(message: String) {
        onRequestFailed(message, 0, -1)
    }

    @Deprecated("Use onRequestFailed() instead")
    @WorkerThread
    protected fun onBidRequestFailed(error: BiddingError) {
        onRequestFailed(error.message, error.code, -1)
    }

    override fun onRequestFailed(message: String, errorCode: Int, delay: Int) {
        val logManager = getManager()
        if (logManager != null && Session.debugMode) {
            Log.println(
                Log.VERBOSE,
                "CAS.AI",
                "${logManager.logPrefix()} [${getNetworkInfo().getIdentifier()}] Bid failed: $message [${getLastResponseTime()} ms]"
            )
        }

        // Sends a loss notice with reason 1 before the base class records the failure and the
        // manager is told.
        cancelAuction(1)

        super.onRequestFailed(message, errorCode, delay)

        (getManager() as? BiddingManager)?.onBidFailed(this)
    }

    @WorkerThread
    override fun setErrorDelay(message: String, status: Int, delay: Int) {
        lastPrice = 0.0
        // For example, status 33 with isFloorApplied true is passed on as 41, and any other status
        // is passed unchanged.
        val code = if (isFloorApplied && status == 33) 41 else status
        super.setErrorDelay(message, code, delay)
    }

    @WorkerThread
    internal fun getAndSetImpressionPending(): Boolean {
        // Returns true when a timer is already pending. Otherwise it sets a 30-minute expiry
        // (1800000 ms), starts a matching timer and returns false, so only the first call starts
        // one.
        if (impressionTimer != null) return true
        expireTime = System.currentTimeMillis() + 1800000
        // The weak reference lets the unit be collected while the timer is pending, and the
        // callback then does nothing.
        val weak = WeakReference(this)
        impressionTimer = CASHandler.post(1800000) {
            weak.get()?.onImpressionExpired()
        }
        return false
    }

    @WorkerThread
    protected fun onImpressionExpired() {
        cancelAuction(2)
        val manager = getManager() as? BiddingManager
        if (manager != null) {
            Log.println(
                Log.WARN,
                "CAS.AI",
                "${manager.logPrefix()} [${getNetworkInfo().getIdentifier()}] Loaded ads is expired after 30 minutes"
            )
            manager.priceHandler.onExpired()
        }
    }

    @WorkerThread
    open fun sendNotice(notice: AuctionNotice) {
        if (notice.isWon()) {
            if (bid == null) {
                // A win notice without a bid is answered with an error object, and no request is
                // sent.
                return notice.response(JSONObject().put("error", "Bid is null"))
            }
            val urlWin = bid?.createWinNoticeUrl(notice.price)
            if (urlWin != null) {
                processGETRequest(urlWin, notice)
            } else {
                notice.response(null)
            }
        } else {
            // Because cancelAuction clears expireTime first, isExpired here starts a new
            // five-minute window and returns false, so on that path only reasons below 100 send
            // the loss URL and release the unit.
            if (isExpired() || notice.reason < 100) {
                val urlLoss = bid?.createLossNoticeUrl(notice.reason, notice.price)
                if (urlLoss != null) {
                    processGETRequest(urlLoss)
                }
                ClassLoaderUtils.release(this)
            }
            notice.response(null)
        }
    }

    @CallSuper
    override fun onLoaded(agent: MediationAgent) {
        // The listener is removed before the identity check, so a replaced agent stops reporting
        // and its late callbacks are ignored.
        agent.setLoadListener(null)
        if (this.agent != agent) return

        setCreativeIdentifier(agent.getCreativeIdentifier())
        // Gives the agent the bid's price and accuracy, since the agent loaded the creative that
        // this bid paid for.
        agent.setCpm(getCpm())
        agent.setPriceAccuracy(getPriceAccuracy())
        onRequestSuccess()
    }

    @CallSuper
    override fun onFailedToLoad(agent: MediationAgent) {
        agent.setLoadListener(null)
        if (this.agent != agent) return

        // Only units of type 1 release the agent before reporting the failure, and the agent's
        // penalty time is passed on as the retry delay.
        if (type == 1) {
            ClassLoaderUtils.release(agent)
        }
        onRequestFailed(
            agent.getError(),
            ClassLoaderUtils.toErrorCode(agent.getStatusCode()),
            agent.getPenaltyTimeLeft()
        )
    }

    @WorkerThread
    protected fun processPOSTRequest(host: String, postBody: String) {
        // The request body has no media type, and the unit itself is the listener, so the reply
        // arrives in onReceiveHttpResponse.
        HttpRequestTask(
            Request.Builder().url(host).post(RequestBody.create(null, postBody)), this, true
        ).executeAuto()
    }

    @WorkerThread
    protected fun processGETRequest(host: String) {
        processGETRequest(host, null)
    }

    @WorkerThread
    protected fun processGETRequest(host: String, listener: HttpResponseListener?) {
        // A null listener means the reply is not handled, as with loss notices.
        HttpRequestTask(Request.Builder().url(host), listener, true).executeAuto()
    }

    override fun onReceiveHttpResponse(response: HttpResponse) {
        val payload = response.json()

        when {
            // Status checks come before the body is used: 204 and an empty body both give code 3,
            // 400 gives code 6, and a transport error gives code 0.
            response.statusCode == 204 -> return onRequestFailed("No bid", 3, -1)
            response.statusCode == 400 -> return onRequestFailed("Invalid Bid request", 6, -1)
            response.error != null -> return onRequestFailed(response.error.toString(), 0, -1)
        }
        if (payload == null || payload.length() == 0) {
            return onRequestFailed("Response is empty", 3, -1)
        }
        val impID = auctionId
        val bidResponse = try {
            payload.let {
                val seatBidArray = it.optJSONArray("seatbid")
                if (seatBidArray != null) {
                    // Takes the first non-empty bid found. For example, a seat with bids whose
                    // impid values are "a" and "b" yields "b" when auctionId is "b", while a
                    // single bid is taken whatever its impid.
                    for (i in 0 until seatBidArray.length()) {
                        val seatBid = seatBidArray.getJSONObject(i)
                        val bidArray = seatBid.optJSONArray("bid")
                        if (bidArray != null) {
                            for (bidIndex in 0 until bidArray.length()) {
                                val bidObject = bidArray.getJSONObject(bidIndex)
                                if (bidObject.length() == 0) continue
                                // With several bids, only the one for this auction is taken
                                if (bidArray.length() != 1 && bidObject.optString("impid") != impID) continue
                                return@let BidResponse(
                                    bidObject,
                                    seatBid.optString("seat"),
                                    it.optString("bidid"),
                                    it.optString("cur", "USD"),
                                    bidObject.optDouble("price", 0.0),
                                    bidObject.optString("adm")
                                )
                            }
                        }
                    }
                }
                null
            }
        } catch (e: Throwable) {
            // Any parsing exception is logged and treated as no bid, so it ends in the no-bid
            // branch below.
            ErrorLogger.log(e, "Create bid response: ", "CAS.AI", e)
            null
        }

        if (bidResponse == null) {
            // The OpenRTB "nbr" code picks the message; a missing code reads as 0 and gives "No
            // bid".
            val msg = when (payload.optInt("nbr")) {
                1 -> "Technical Error"
                2 -> "Invalid Request"
                3 -> "Known Web Spider"
                4 -> "Suspected Non-Human Traffic"
                5 -> "Cloud, Data center, or Proxy IP"
                6 -> "Unsupported Device"
                7 -> "Blocked Publisher or Site"
                8 -> "Unmatched User"
                9 -> "Daily Reader Cap Met"
                10 -> "Daily Domain Cap Met"
                else -> "No bid"
            }
            return onRequestFailed(msg, 3, -1)
        }
        this.bid = bidResponse

        // Stores the bid first so that onRequestSuccess can read its price and markup through
        // getCpm and getAdMarkup.
        setCreativeIdentifier(bidResponse.getCreativeID())
        onRequestSuccess()
    }

    @WorkerThread
    fun findNetworkECPM(net: String, adType: Int): Double {
        (Session.adapterRegistry.adapters[net] as MediationAdapter?)?.let {
            // Types 1, 2 and 4 read entries 0, 1 and 2 of adTypeECPM; any other type returns 0.001
            // once an adapter is found.
            val value = when (adType) {
                1 -> it.adTypeECPM[0]
                2 -> it.adTypeECPM[1]
                4 -> it.adTypeECPM[2]
                else -> return 0.001
            }
            if (value > 0f) return value.toDouble()
        }
        if (net == "AdMob") return 0.001
        // When the network has no adapter or a non-positive value, it is priced just below AdMob:
        // an AdMob value of 0.5 gives 0.49.
        val fallbackCpm = findNetworkECPM("AdMob", adType)
        return fallbackCpm - 0.01
    }
}
