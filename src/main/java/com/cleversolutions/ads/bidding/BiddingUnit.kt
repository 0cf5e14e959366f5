/*
 * Runs a real-time bid for one ad format, keeps the bid it gets and reports each outcome to a
 * BidRequester that it holds only through a weak reference. A subclass builds an OpenRTB body with
 * createOpenRtbRequest and sends it with processPOSTRequest. A 200 reply goes to
 * handlePOSTResponse, which stores the parsed bid. Any other reply or any exception goes to
 * onBidRequestFailed, which clears the bid and tells the requester. A MediationAgent bound by
 * initAgent then reports success through onLoaded, and win and loss notices are sent as GET
 * requests built from the bid.
 */
package com.cleversolutions.ads.bidding

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import androidx.annotation.BinderThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.PriceAccuracy
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.DebugLog
import com.cleversolutions.internal.StatusFormatter
import com.cleversolutions.internal.bidding.BidRequester
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.bidding.DeviceInfo
import com.cleversolutions.internal.mediation.BannerMediationManager
import com.cleversolutions.internal.mediation.BidInfoProvider
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.MediationAgentBase
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * type is matched against AdTypeFlags in adType and in createOpenRtbRequest; only the banner flag
 * produces a banner impression, and every other value is sent as interstitial.
 */
abstract class BiddingUnit(
    val type: Int,
    val data: MediationInfo,
    var callBidFromIOThread: Boolean
) : MediationAgentBase(), AdStatusHandler, BidInfoProvider {

    companion object {
        /**
         * Reasons passed to sendLossNotice; 0 means the bid won, and getLossReasonMessage maps 1
         * and any code it does not list to "UNEXPECTED ERROR".
         */
        const val LOSS_REASON_WON = 0
        const val LOSS_REASON_UNEXPECTED_ERROR = 1
        const val LOSS_REASON_BID_TIMEOUT = 2
        const val LOSS_REASON_INVALID_BID_RESPONSE = 3
        const val LOSS_REASON_LESS_THAN_MIN_PRICE = 100
        const val LOSS_REASON_NOT_HIGHEST_RTB_BIDDER = 102
        const val LOSS_REASON_NOT_HIGHER_THAN_WATERFALL = 103

        const val BID_TIMEOUT_MAX = 2000

        const val BANNER_FNAME = "banner_rtb"
        const val MREC_FNAME = "banner_rtbMREC"
        const val LEAD_FNAME = "banner_rtbLEAD"
        const val INTER_FNAME = "inter_rtb"
        const val REWARD_FNAME = "reward_rtb"

        val deviceUserAgent: String
            get() = DeviceInfo.userAgent

        val ipV4: String
            get() = DeviceInfo.userIP

        val advertId: String
            get() = DeviceInfo.advertisingId

        val deviceType: Int
            get() = DeviceInfo.screenSizeClass

        val appName: String
            get() = DeviceInfo.appName

        val appVersion: String
            get() = DeviceInfo.appVersion

        val deviceMake: String
            get() = DeviceInfo.deviceBrand

        val deviceModel: String
            get() = DeviceInfo.deviceModel

        val osVersion: String
            get() = DeviceInfo.osVersion

        val deviceGEO: JSONObject
            get() = DeviceInfo.locationJson

        val subjectToGDPRRegulations: Int
            get() = DeviceInfo.gdprFlag

        val subjectToCOPPARegulations: Int
            get() = DeviceInfo.coppaFlag

        val subjectToCCPARegulations: Int
            get() = DeviceInfo.ccpaFlag

        @Deprecated("Not used")
        val ipV6: String
            get() = DeviceInfo.userIPv6

        val appCategories: String
            get() = DeviceInfo.appCategoriesJson

        val blockedAdCategories: String
            get() = DeviceInfo.blockedCategoriesJson

        /**
         * Delegates to DeviceInfo.randomString; createOpenRtbRequest does not use it and takes a
         * UUID instead.
         */
        fun createAuctionId(size: Int) = DeviceInfo.randomString(size)

        val userTargeting: JSONObject
            get() = DeviceInfo.demographicsJson

        fun isExternalStorageAllowed(context: Context): Int {
            return DeviceInfo.checkStoragePermission(context)
        }

        fun getScreenSizePxl(context: Context): Point {
            return DeviceInfo.getOrientedScreenSize(context)
        }

        fun getNetworkOperatorName(context: Context): String {
            return DeviceInfo.getNetworkOperatorName(context)
        }

        @SuppressLint("MissingPermission")
        fun getNetworkConnectId(context: Context): Int {
            return DeviceInfo.getNetworkClass(context)
        }

        fun getLossReasonMessage(reason: Int) = when (reason) {
            LOSS_REASON_INVALID_BID_RESPONSE -> "Invalid Bid response"
            LOSS_REASON_BID_TIMEOUT -> "Bid timeout"
            LOSS_REASON_LESS_THAN_MIN_PRICE -> "Less than min price"
            LOSS_REASON_NOT_HIGHEST_RTB_BIDDER -> "Not highest RTB Bidder"
            LOSS_REASON_NOT_HIGHER_THAN_WATERFALL -> "Not higher than Waterfall"
            else /*LOSS_REASON_UNEXPECTED_ERROR*/ -> "UNEXPECTED ERROR"
        }

        /**
         * Maps no-bid codes 1 to 10 to text; 0, negatives and anything above 10 give "Unknown
         * Error".
         */
        fun getNoBidReasonMessage(code: Int) = when (code) {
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
            else -> "Unknown Error"
        }
    }

    /**
     * Empty until createOpenRtbRequest sets it; resetBid clears it again, and handlePOSTResponse
     * passes the current value to the bid parser.
     */
    var auctionId: String = ""

    /**
     * Null means no bid is held, in which case cpm reads 0.0 and adMarkup reads null.
     */
    var bid: BidResponse? = null

    /**
     * Price of the last success, shown by error; it is zeroed on failure and when ignore mode is
     * entered.
     */
    internal var lastPrice = 0.0

    /**
     * Every callback goes through get() with safe calls, so notifications are silently dropped
     * once the requester has been collected.
     */
    internal var listener: WeakReference<BidRequester>? = null

    /**
     * Set by initAgent; onLoaded reports success only for the agent stored here.
     */
    var agent: MediationAgent? = null

    /**
     * Stays 0 until setExpiredAfter runs, so isExpired returns true before any lifetime has been
     * set.
     */
    private var expiresAt: Long = 0

    open val adMarkup: String?
        get() = bid?.adm

    override val network: String
        get() = data.net

    open val demandSource: String
        get() = data.net

    override val identifier: String
        get() = data.identifier

    override val cpm: Double
        get() = bid?.price ?: 0.0

    override val priceAccuracy: Int get() = PriceAccuracy.BID

    override val versionInfo: String
        get() = DeviceInfo.getAdapterVersion(data.net)

    override val status: String
        get() = StatusFormatter.format(currStatus)

    // Ad type bit flags: 1 banner, 2 interstitial, 4 rewarded, 8 native
    override val adType: AdType
        get() = when (type) {
            AdTypeFlags.Banner -> AdType.Banner
            AdTypeFlags.Interstitial -> AdType.Interstitial
            AdTypeFlags.Rewarded -> AdType.Rewarded
            AdTypeFlags.Native -> AdType.Native
            else -> AdType.None
        }

    override val error: String
        get() = String.format("Last: %.4f", lastPrice)

    /**
     * Status 8 is the ignore state set by toggleIgnoreMode, so an ignored unit never counts as
     * cached even while it holds a bid.
     */
    override val isAdCached: Boolean
        get() = bid != null && currStatus == 0

    /**
     * Leaving status 8 restores lastPrice from the current cpm and sets status 0; any other status
     * enters ignore mode with a zero price, and the requester is notified in both cases.
     */
    override fun toggleIgnoreMode() {
        if (currStatus == 8) {
            lastPrice = cpm
            currStatus = 0
        } else {
            lastPrice = 0.0
            currStatus = 8
        }
        listener?.get()?.notifyBidStatus(this)
    }

    protected fun setExpiredAfter(lifetime: Long) {
        // For example, calling with 300_000 at clock time T gives T + 300000, and isExpired turns
        // true once the clock passes that value.
        expiresAt = System.currentTimeMillis() + lifetime
    }

    /**
     * An OpenRTB request of a new auction with one impression of [tagId] above [floor], for this
     * unit's format: a banner of [size], or a full-screen ad.
     */
    protected fun createOpenRtbRequest(
        context: Context, tagId: String, floor: String, size: AdSize?,
        appId: String, publisherId: String, testAd: Int, adSettings: AdsSettings
    ): JSONObject {
        // A fresh id on every call serves as both the request id and the impression id, so the
        // request must be built before its response is parsed.
        auctionId = UUID.randomUUID().toString()
        val imp = JSONObject().put("id", auctionId).put("tagid", tagId)
            .put("bidfloor", floor.toDouble()).put("bidfloorcur", "USD")
        if (type == AdTypeFlags.Banner) {
            // A null size falls back to AdSize.BANNER.
            val adSize = size ?: AdSize.BANNER
            imp.put("banner", JSONObject().put("w", adSize.width).put("h", adSize.height))
        } else imp.put("instl", 1)
        return JSONObject()
            .put("id", auctionId)
            .put("imp", JSONArray().put(imp))
            .put("app", JSONObject().put("id", appId).put("bundle", context.packageName)
                .put("publisher", JSONObject().put("id", publisherId)))
            .put("device", JSONObject().put("ua", deviceUserAgent).put("ip", ipV4)
                .put("ifa", advertId).put("os", "Android").put("osv", osVersion))
            .put("regs", JSONObject().put("coppa", adSettings.taggedAudience == Audience.CHILDREN))
            .put("test", testAd)
    }

    /**
     * The bid expires after the default lifetime of 5 minutes.
     */
    protected fun setExpiredDelay() = setExpiredAfter(300_000L)

    /**
     * The network's eCPM of the format [adType] (1 banner, 2 interstitial, 4 rewarded) when it
     * is known, otherwise just under AdMob's, or 0.001 for AdMob itself.
     */
    fun findNetworkECPM(net: String, adType: Int): Double {
        // Reads index 0, 1 or 2 of the adapter's eCPM array; a missing adapter or a value of 0 or
        // less falls through to the AdMob fallback. For example, an unknown network whose AdMob
        // banner value is 1.5 gets 1.5 - 0.01 = 1.49.
        AdapterRegistry.findAdapter(net)?.let {
            val value = when (adType) {
                AdTypeFlags.Banner -> it.adTypeECPM[0]
                AdTypeFlags.Interstitial -> it.adTypeECPM[1]
                AdTypeFlags.Rewarded -> it.adTypeECPM[2]
                else -> return 0.001
            }
            if (value > 0f) return value.toDouble()
        }
        // The recursive call below passes AdMob, so it stops here or at the adapter lookup and
        // never recurses twice.
        if (net == AdNetwork.ADMOB) return 0.001
        return findNetworkECPM(AdNetwork.ADMOB, adType) - 0.01
    }

    protected fun isExpired() = expiresAt < System.currentTimeMillis()

    @Deprecated("Use Bid with floor instead")
    open fun bid(context: Context, testAd: Int, adSettings: AdsSettings) {
    }

    /**
     * By default forwards to the deprecated overload, dropping floor, so a subclass that overrides
     * only the old form is still called.
     */
    open fun bid(context: Context, testAd: Int, adSettings: AdsSettings, floor: String) {
        bid(context, testAd, adSettings)
    }

    /* For override return inited BidderAgent on WorkerThread */
    @WorkerThread
    abstract fun initAgent(): MediationAgent

    protected fun initAgentOnBidRequest(agent: MediationAgent) {
        // Requires listener to be set and its requester still alive; either !! throws
        // NullPointerException otherwise.
        initAgent(agent, listener!!.get()!!.manager)
    }

    internal fun initAgent(agent: MediationAgent, manager: BiddingManager) {
        // Passes this unit's current cpm as the agent's price, so the bid must be in place before
        // the agent is bound.
        agent.initManager(manager.type, manager, cpm, data)
        agent.priceAccuracy = priceAccuracy
        val controller = manager.controller
        // The banner size is copied and validated only when the agent is a banner agent and the
        // controller is a banner manager.
        if (agent is MediationBannerAgent && controller is BannerMediationManager) {
            agent.size = controller.adSize
            agent.validateSize()
        }
        // Stored last; onLoaded compares incoming agents against this reference.
        this.agent = agent
    }

    open fun resetBid() {
        bid = null
        auctionId = ""
    }

    override fun onRequestSuccess() {
        super.onRequestSuccess()
        // Taken after the base handling, from the cpm of the bid now held.
        lastPrice = cpm
        listener?.get()?.onBidSuccess(this)
    }

    internal override fun onRequestTimeout() {
        super.onRequestTimeout()
        // Timeouts reach the requester as error code 408.
        listener?.get()?.onBidFailed(this, BiddingError(408, "Timeout"))
    }

    internal override fun onRequestFailed(delay: Long, newStatus: Int) {
        // Price and bid are cleared before the base class applies the new status.
        lastPrice = 0.0
        resetBid()
        super.onRequestFailed(delay, newStatus)
    }

    /**
     * @param nextPrice is next 2nd price for approximate Win Notice
     */
    @BinderThread
    open fun sendWinNotice(nextPrice: Double, listener: BiddingResponseListener) {
        // A null bid or a null URL from createWinNoticeUrl is reported to the listener as an error
        // instead of being sent.
        val winURL = bid?.createWinNoticeUrl(nextPrice)
        if (winURL != null) {
            processGETRequest(winURL, listener)
        } else {
            listener.onBidError(BiddingError("Bid is null"))
        }
    }

    @BinderThread
    open fun sendLossNotice(reason: Int, highestPrice: Double) {
        // The URL is built before resetBid discards the bid, so these two steps must not be
        // swapped; the notice is sent with no listener.
        bid?.createLossNoticeUrl(reason, highestPrice)?.let { url ->
            processGETRequest(url, null)
        }
        resetBid()
    }

    override fun onLoaded(agent: MediationAgent) {
        // Detaching first stops further callbacks; a load from any agent other than the bound one
        // is ignored.
        agent.loadListener = null
        if (this.agent == agent) onRequestSuccess()
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        // Failure only detaches the listener and changes no status here.
        agent.loadListener = null
    }

    @BinderThread
    protected open fun overrideRequestProperty(node: HttpURLConnection) {
    }

    @BinderThread
    protected open fun handlePOSTResponse(response: JSONObject) {
        // An empty JSON object leaves no bid.
        bid = if (response.length() > 0) DeviceInfo.parseBidResponse(response, auctionId) else null
    }

    protected fun onBidRequestFailed(message: String) {
        onBidRequestFailed(BiddingError(message), null, -1L)
    }

    open fun onBidRequestFailed(error: BiddingError, node: HttpURLConnection?, delay: Long) {
        val requester = listener?.get()
        if (requester != null) {
            // A 204 reply with no explicit delay and an active floor retries after 10000 ms
            // instead of -1; status 3 is used in every branch.
            if (delay < 0 && error.code == 204 && requester.floor > 0.0) {
                // code 204 cached floor if active bid floor logic
                onRequestFailed(10000L, 3)
            } else onRequestFailed(delay, 3)
            requester.onBidFailed(this, error)
        } else {
            // With no live requester, only the unit's own status is updated.
            onRequestFailed(delay, 3)
        }
    }

    @BinderThread
    protected fun processPOSTRequest(host: String, postBody: String) {
        if (DeviceInfo.isLoggingEnabled) {
            // This parse runs outside the try below, so a body that is not valid JSON throws to
            // the caller instead of reaching onBidRequestFailed.
            JSONObject(postBody) // For Logger
        }
        var urlConnection: HttpURLConnection? = null
        // Stays 0 when the failure happens before any reply, so such errors carry code 0.
        var responseCode = 0
        try {
            val url = URL(host)
            val bytes = postBody.toByteArray()
            urlConnection = url.openConnection() as HttpURLConnection
            // Connect and read each time out after 10 seconds.
            urlConnection.connectTimeout = 10000
            urlConnection.readTimeout = 10000
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8")
            // Counts encoded bytes rather than characters, which differ for non-ASCII bodies.
            urlConnection.setRequestProperty("Content-Length", bytes.size.toString())
            urlConnection.setRequestProperty("x-openrtb-version", "2.5")
            try {
                // For example, a default locale of en_US gives "en_us".
                val language = Locale.getDefault().toString().lowercase(Locale.US)
                urlConnection.setRequestProperty("Accept-Language", language)
            } catch (e: Exception) {
                DebugLog.error(network + " set language", e)
            }
            // The subclass hook runs after the default headers, so it can replace any of them.
            overrideRequestProperty(urlConnection)
            urlConnection.useCaches = false
            urlConnection.doInput = true
            urlConnection.doOutput = true

            if (DeviceInfo.isLoggingEnabled) {
                DebugLog.log("$network Bid request : $postBody")
            }

            // Send request
            DataOutputStream(urlConnection.outputStream).use { wr ->
                wr.write(bytes)
                wr.flush()
            }

            responseCode = urlConnection.responseCode

            // Any code other than 200, including other 2xx codes, is handled as a failed bid.
            if (responseCode != 200) { // NO BID resolve
                val errorString = DeviceInfo.readErrorStream(urlConnection)
                val message: String = when (responseCode) {
                    204 -> "NO_BID"
                    400 -> "INVALID_BID_ADVICE"
                    else -> "UNEXPECTED_ERROR"
                }
                // An error body that is not JSON throws here and ends in the Throwable catch with
                // that exception's text.
                val errors = if (errorString.isEmpty()) null else JSONObject(errorString)
                onBidRequestFailed(BiddingError(responseCode, message, errors), urlConnection, -1L)
            } else {
                // Get JSON Response
                val json = InputStreamReader(urlConnection.inputStream, Charsets.UTF_8).use { streamReader ->
                    BufferedReader(streamReader, DEFAULT_BUFFER_SIZE).use { reader ->
                        reader.readText()
                    }
                }
                // This path calls no success callback itself; it only stores the bid through
                // handlePOSTResponse.
                handlePOSTResponse(JSONObject(json))
            }
        } catch (e: ConnectException) {
            // Network failed
            onBidRequestFailed(BiddingError(responseCode, e.toString()), urlConnection, -1L)
        } catch (e: Throwable) {
            DebugLog.error("Bidding request", e)
            onBidRequestFailed(BiddingError(responseCode, e.toString()), urlConnection, -1L)
        } finally {
            // Runs after success and after every failure path, including a connection that was
            // never opened, thanks to the null check.
            urlConnection?.disconnect() // Disconnect from Request
        }
    }

    @BinderThread
    protected fun processGETRequest(host: String, listener: BiddingResponseListener?) {
        // Win and loss notices both go through here, with the network name passed along.
        DeviceInfo.sendWinLossRequest(host, listener, network)
    }
}
