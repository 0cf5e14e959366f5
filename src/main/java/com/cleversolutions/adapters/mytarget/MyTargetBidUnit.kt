/*
 * Builds an OpenRTB-style bid request for one ad slot, posts it, and turns the parsed reply into a
 * bid whose id serves as the ad markup. bid() assembles the JSON by hand from device, app and user
 * values that the BiddingUnit base exposes, picks the impression object by ad type, and hands the
 * text to processPOSTRequest. handlePOSTResponse accepts the reply only when it carries a bid id.
 * After a win, sendWinNotice stores a billing URL priced at the winning CPM, and fireWinNotice
 * later sends it at most once on a background task. initAgent chooses the agent class by the same
 * ad type, so only the three types bid() accepts ever get an agent.
 */
package com.cleversolutions.adapters.mytarget

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * Wraps one slot id. adSize is read only for banners, and adapter supplies the app id, bidder
 * token and SSP id that go into the request.
 */
class MyTargetBidUnit(
    format: Int,
    data: MediationInfo,
    private val slotId: Int,
    private val adSize: AdSize?,
    private val adapter: MyTargetAdapter
) : BiddingUnit(format, data, true) {

    /**
     * Billing URL for the current win. Each new bid() clears it, and fireWinNotice clears it
     * before sending, so one stored URL is sent at most once.
     */
    private var winNoticeUrl: String? = null

    override fun initAgent(): MediationAgent {
        when (type) {
            AdTypeFlags.Banner -> return MyTargetBannerAgent(slotId, this)
            AdTypeFlags.Interstitial -> return MyTargetInterstitialAgent(slotId, this)
            AdTypeFlags.Rewarded -> return MyTargetRewardedAgent(slotId, this)
        }
        // Any type other than banner, interstitial or rewarded ends here, matching the types bid()
        // refuses before sending anything.
        throw NotImplementedError()
    }

    override val adMarkup: String?
        get() {
        // The markup given to the agent is just the bid id, which is why handlePOSTResponse
        // rejects a reply whose bid id is missing or empty.
        return bid?.id
    }

    override fun bid(context: Context, testMode: Int, adSettings: AdsSettings, floor: String) {
        // Without an IPv4 address the request stops before any state is reset, so an earlier
        // winNoticeUrl and auctionId stay as they were.
        if (ipV4.isEmpty()) {
            onBidRequestFailed("Ip Address can not be null -- GDPR Consent opt-out may cause this")
            return
        }
        winNoticeUrl = null
        // One fresh UUID per call serves as the request id, the impression id and, for rewarded,
        // the companion ad id.
        auctionId = UUID.randomUUID().toString()
        val packageName = context.packageName
        val carrier = getNetworkOperatorName(context)
        val connection = getNetworkConnectId(context)
        val screenSize = getScreenSizePxl(context)
        // JSONObject.put returns the same object, so userJson is whatever userTargeting returned,
        // now holding the advertising id and the adapter's bidder token as buyeruid.
        val userJson = userTargeting.put("id", advertId)
            .put("ext", JSONObject().put("buyeruid", adapter.bidderToken))

        val language = Locale.getDefault().toString()

        // The request is written as raw text, so each appended value lands unescaped. floor in
        // particular must already be a valid JSON number, and every fragment must supply its own
        // quotes and commas. Each type branch below ends with a comma because "secure" follows it.
        val builder = StringBuilder(2048)
        // Build OpenRTB2 Bid JSON
        // REQUEST
        builder.append("{\"id\":\"").append(auctionId).append("\",")
        // Imp
        builder.append("\"imp\":[{")
            .append("\"id\":\"").append(auctionId).append("\",")
            .append("\"bidfloor\":").append(floor).append(",")
            .append("\"bidfloorcur\":\"USD\",")
            .append("\"tagid\":\"").append(slotId).append("\",")
        when (type) {
            AdTypeFlags.Banner -> when {
                adSize == null -> {
                    onBidRequestFailed("NOT SUPPORTED AD FORMAT")
                    return
                }
                // Banner height picks the largest listed size that fits. For example, a height of
                // 250 or more gets 300x250, a height of 90 gets 728x90, and a height of 60 gets
                // 320x50. Heights under 50, or a null size, fail the bid.
                adSize.height > 249 -> builder.append("\"banner\": {\"h\":250,\"w\":300},")
                adSize.height > 89 -> builder.append("\"banner\": {\"h\":90,\"w\":728},")
                adSize.height > 49 -> builder.append("\"banner\": {\"h\":50,\"w\":320},")
                else -> {
                    onBidRequestFailed("NOT SUPPORTED AD FORMAT")
                    return
                }
            }
            // Interstitials are requested as a banner impression with instl set to 1, not as
            // video.
            AdTypeFlags.Interstitial -> builder.append("\"banner\": {\"pos\":7}, \"instl\":1,")
            // Rewarded asks for an mp4 video of up to 60 seconds, sized to the screen in pixels,
            // with a 240x400 companion that reuses the auction id.
            AdTypeFlags.Rewarded -> builder.append("\"video\":{")
                .append("\"mimes\":[\"video/mp4\"],")
                .append("\"minduration\":0,")
                .append("\"maxduration\":60,")
                .append("\"protocols\":[3,4],")
                .append("\"w\":").append(screenSize.x).append(",")
                .append("\"h\":").append(screenSize.y).append(",")
                .append("\"skip\":0,")
                .append("\"pos\":7,")
                .append("\"companionad\":[{")
                .append("\"id\":\"").append(auctionId).append("\",")
                .append("\"w\":240,")
                .append("\"h\":400,")
                .append("\"btype\":[4],")
                .append("\"pos\":4")
                .append("}]},")
            else -> {
                // Any other ad type fails here, before processPOSTRequest is reached.
                onBidRequestFailed("NOT SUPPORTED AD FORMAT")
                return
            }
        }
        builder.append("\"secure\":0") // If 1, https required, if 0 https optional
            .append("}],") // End of Imp[]
            // Application info
            .append("\"app\":{")
            .append("\"id\":\"").append(adapter.appID).append("\",")
            .append("\"name\":\"").append(appName).append("\",")
            .append("\"bundle\":\"").append(packageName).append("\",")
            .append(appCategories) // "cat":["IAB9-30"],
            .append("\"storeurl\":\"https://play.google.com/store/apps/details?id=")
            .append(packageName).append("\",")
            .append("\"ver\":\"").append(appVersion).append("\"") // Version of app ,if any
            .append("},")
            // Device info
            .append("\"device\":{")
            .append("\"ua\":\"").append(deviceUserAgent).append("\",")
            .append("\"geo\":").append(deviceGEO).append(",") // Lat,Lon,type(0-gps/location services,1-user, 2-not frm IP),country
            .append("\"lmt\":0,") // Limit Ad tracking signal commercially
            .append("\"ip\":\"").append(ipV4).append("\",")
            .append("\"ifa\":\"").append(advertId).append("\",")
            .append("\"carrier\":\"").append(carrier).append("\",") // Wireless Carrier
            .append("\"make\":\"").append(deviceMake).append("\",")
            .append("\"model\":\"").append(deviceModel).append("\",")
            .append("\"os\":\"Android\",")
            .append("\"osv\":\"").append(osVersion).append("\",")
            .append("\"w\":").append(screenSize.x).append(",")
            .append("\"h\":").append(screenSize.y).append(",")
            .append("\"language\":\"").append(language).append("\",")
            .append("\"devicetype\":").append(deviceType).append(",")
            .append("\"connectiontype\":").append(connection)
            .append("},") // End of Device{}
            .append("\"user\":").append(userJson).append(",")
            .append("\"at\":2,") // auction type, 1 - First Price, 2 - Second Price Plus
            .append(blockedAdCategories)
            .append("\"ext\":{\"pid\": ").append(adapter.sspId).append("},")
            .append("\"cur\":[\"USD\"],")
            .append("\"tmax\":").append(BID_TIMEOUT_MAX).append(",") // Max timeout
            .append("\"test\":").append(testMode) // 0 - live mode, 1 - test mode
            .append("}") // End of Bid Request
        processPOSTRequest("https://ad.mail.ru/api/bid", builder.toString())
    }

    override fun handlePOSTResponse(response: JSONObject) {
        // The base handler runs first so that bid reflects this reply. A missing or empty id is
        // then reported as a 204 no-bid carrying the raw response.
        super.handlePOSTResponse(response)
        if (bid?.id.isNullOrEmpty()) {
            onBidRequestFailed(BiddingError(204, "Bid ID is empty", response), null, -1)
        } else onRequestSuccess()
    }

    override fun sendWinNotice(priceCPM: Double, listener: BiddingResponseListener) {
        // The billing URL is kept until fireWinNotice() sends it
        winNoticeUrl = bid?.createBillingUrl(priceCPM)
        // The URL is computed before the base call, from the price passed in. If there is no bid,
        // it becomes null and a later fireWinNotice does nothing.
        super.sendWinNotice(priceCPM, listener)
    }

    fun fireWinNotice() {
        winNoticeUrl?.let {
            // Clearing the field before posting means repeated calls send the notice only once.
            winNoticeUrl = null
            CASHandler.postIO(SendRequestTask(it, this))
        }
    }

    /**
     * Holds the URL and the unit so the GET can be handed to CASHandler.postIO as a Runnable
     * instead of running on the caller's thread.
     */
    private class SendRequestTask(private val url: String, private val bidUnit: MyTargetBidUnit) :
        Runnable {
        override fun run() {
            bidUnit.processGETRequest(url, null)
        }
    }
}
