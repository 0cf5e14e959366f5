package com.cleversolutions.ads.bidding

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationPrivacy
import org.json.JSONStringer

/**
 * Object containing information resolved from Bid requester
 * for advertising App and Device.
 */
interface BidRequest {

    /**
     * Identifies the auction this request belongs to, alongside the floor and privacy values
     * below.
     */
    val auctionId: String

    val context: Context

    val adSettings: AdsSettings

    val privacy: MediationPrivacy

    val floorStr: String

    /**
     * Numeric form of the floor price; floorStr carries the same floor as text for the request
     * body.
     */
    val floor: Double

    /**
     * Tells whether a usable user IP is available for the device object.
     */
    val isValidUserIP: Boolean

    val advertId: String

    /**
     * Create request body builder for Bid network.
     *
     * @param at the auction type.
     */
    fun createBody(at: Int): JSONStringer

    /**
     * Called when append Imp in Body.
     */
    fun createImp(
            placementId: String,
            manager: String?,
            version: String?,
            source: JSONStringer
    ): JSONStringer

    /**
     * Called when append banner to Imp object.
     */
    fun appendBanner(
            adSize: AdSize?,
            content: JSONStringer
    ): JSONStringer

    /**
     * Called when append Native Ad info to Imp object.
     */
    fun appendNativeAd(
            supportVideo: Boolean,
            source: JSONStringer
    ): JSONStringer

    /**
     * Called when end append Imp object to Body.
     */
    fun endImp(source: JSONStringer): JSONStringer

    /**
     * Called when set Screen Width and Height in DP.
     */
    fun appendScreenSizeDP(source: JSONStringer): JSONStringer

    /**
     * Called when set Screen Width and Height in physical pixels.
     */
    fun appendScreenSize(source: JSONStringer): JSONStringer

    /**
     * Called when append application info.
     */
    fun appendAppInfo(source: JSONStringer): JSONStringer

    /**
     * Called when append user information.
     */
    fun appendUserInfo(source: JSONStringer): JSONStringer

    /**
     * Called when append device information.
     */
    fun appendDeviceInfo(source: JSONStringer): JSONStringer

    /**
     * Called when append information about the privacy regulations.
     */
    fun appendRegsInfo(source: JSONStringer): JSONStringer

    /**
     * Called when constructing the Body object.
     */
    @Deprecated("3.1.3")
    fun appendBodyInfo(source: JSONStringer): JSONStringer

    /**
     * Called when constructing the Imp object.
     */
    @Deprecated("3.1.3")
    fun appendImpInfo(source: JSONStringer): JSONStringer
}
