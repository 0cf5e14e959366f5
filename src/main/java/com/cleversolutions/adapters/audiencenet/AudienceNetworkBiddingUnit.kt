/*
 * Runs a server-side bid for one placement. bid fetches a bidder token, builds an OpenRTB-style
 * JSON request whose imp section depends on ad type and banner height, and posts it to the
 * placementbid endpoint for appId. The token is kept in a field because overrideRequestProperty
 * adds it as a header to that same request. handlePOSTResponse turns an empty bid into a 204
 * failure, onBidRequestFailed appends diagnostic headers when a connection exists, and initAgent
 * creates the agent that loads the winning markup.
 */
package com.cleversolutions.adapters.audiencenet

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdTypeFlags
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.facebook.ads.BidderTokenProvider
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.UUID

class AudienceNetworkBiddingUnit(
    type: Int,
    info: MediationInfo,
    private val appId: String,
    private val platformId: String,
    private val placementId: String,
    private val adSize: AdSize?
) : BiddingUnit(type, info, true) {

    private var bidderToken: String? = null

    override fun overrideRequestProperty(conn: HttpURLConnection) {
        super.overrideRequestProperty(conn)
        // Uses the token stored by the most recent bid call.
        conn.setRequestProperty("X-FB-Pool-Routing-Token", bidderToken)
    }

    override fun bid(context: Context, testMode: Int, adSettings: AdsSettings, floor: String) {
        // The token is read fresh for each bid; a null or empty token fails at once, before any
        // request is built.
        val bidderToken = BidderTokenProvider.getBidderToken(context)
        this.bidderToken = bidderToken
        if (bidderToken.isNullOrEmpty()) {
            return onBidRequestFailed("IDENTITY TOKEN NOT READY YET")
        }

        // One UUID serves as both the request id and the imp id.
        auctionId = UUID.randomUUID().toString()
        // Banner heights round down to a supported size: 250 or more gives 250, 90 to 249 gives
        // 90, and 50 to 89 gives 50. Anything lower, or a missing size, fails; for example, height
        // 100 is sent as h 90.
        val sizeArg = when (type) {
            AdTypeFlags.Banner -> {
                val height = adSize?.height
                if (height == null) {
                    return onBidRequestFailed("Banner have no size")
                } else if (height > 89) {
                    if (height > 249) {
                        "\"banner\": {\"h\":250,\"w\":-1},"
                    } else {
                        "\"banner\": {\"h\":90,\"w\":-1},"
                    }
                } else if (height > 49) {
                    "\"banner\": {\"h\":50,\"w\":-1},"
                } else {
                    return onBidRequestFailed("Not supported banner height $height")
                }
            }
            // An interstitial is sent as a 0x0 banner with instl set to 1.
            AdTypeFlags.Interstitial -> {
                "\"banner\": {\"h\":0,\"w\":0},\"instl\":1,"
            }
            AdTypeFlags.Rewarded -> {
                "\"video\": {\"h\":0,\"w\":0,\"ext\":{\"videotype\":\"rewarded\"}},"
            }
            AdTypeFlags.Native -> {
                "\"native\": {\"h\":-1,\"w\":-1},"
            }
            else -> return onBidRequestFailed("Not supported ad format")
        }

        val packageName = context.packageName
        // coppa is 1 only for the children audience.
        val coppa = if (adSettings.taggedAudience == Audience.CHILDREN) "1" else "0"

        // Fixed fields are at 2 and tmax 2000; the caller's testMode is passed as test.
        val dataString = "{\"id\":\"$auctionId\",\"imp\":[{\"id\":\"$auctionId\",$sizeArg\"tagid\":\"$placementId\"}]," +
                "\"app\":{\"bundle\":\"$packageName\",\"publisher\":{\"id\":\"$appId\"}},\"device\":{" +
                "\"ua\":\"$deviceUserAgent\",\"ip\":\"$ipV4\",\"dnt\":0,\"lmt\":0," +
                "\"ifa\":\"$advertId\"},\"regs\":{\"coppa\":$coppa},\"user\":{\"buyeruid\":\"$bidderToken\"}," +
                "\"ext\":{\"platformid\":\"$platformId\"},\"at\":2,\"tmax\":2000,\"test\":$testMode}"

        processPOSTRequest("https://an.facebook.com/$appId/placementbid.ortb", dataString)
    }

    override fun handlePOSTResponse(responseJSON: JSONObject) {
        super.handlePOSTResponse(responseJSON)
        // A null bid after the base class handles the response means no bid. It is reported as 204
        // with the response JSON, no connection and duration -1.
        if (bid == null) {
            onBidRequestFailed(BiddingError(204, "Loaded empty Bid", responseJSON), null, -1)
        } else {
            onRequestSuccess()
        }
    }

    override fun onBidRequestFailed(error: BiddingError, conn: HttpURLConnection?, duration: Long) {
        // With a connection, x-fb-debug is logged only in native debug mode. The error message
        // gains the x-fb-an-errors and request-id headers, for example "Timeout <errors> Request
        // ID:<id>".
        if (conn != null) {
            val debugMessage = "x-fb-debug: " + conn.getHeaderField("x-fb-debug")
            if (AdapterRegistry.isNativeDebugMode) {
                Log.d("CAS", debugMessage)
            }
            error.message = error.message + " " + conn.getHeaderField("x-fb-an-errors") + " Request ID:" +
                    conn.getHeaderField("x-fb-an-request-id")
        }
        super.onBidRequestFailed(error, conn, duration)
    }

    /**
     * The won adMarkup becomes the agent's bid. Native and any other type throw
     * NotImplementedError.
     */
    override fun initAgent(): MediationAgent {
        return when (type) {
            AdTypeFlags.Banner -> AudienceNetworkBannerAgent(placementId, adMarkup)
            AdTypeFlags.Interstitial -> AudienceNetworkInterstitialAgent(placementId, adMarkup)
            AdTypeFlags.Rewarded -> AudienceNetworkRewardedAgent(placementId, adMarkup)
            else -> throw NotImplementedError()
        }
    }
}
