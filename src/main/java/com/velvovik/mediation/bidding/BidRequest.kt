package com.velvovik.mediation.bidding

import android.content.Context
import com.cleversolutions.ads.AdSize
import org.json.JSONStringer

/**
 * Describes one auction request. An implementation fills an OpenRTB 2.6 JSON body through the
 * create and append methods, which all write into the given stringer and return it.
 */
interface BidRequest {
    /**
     * The unique identifier of this bid request,
     * provided by the ad network.
     *
     * This should match the value of [BidResponse.id]
     * or one of the values of all bid response ids in every ad group.
     */
    val auctionId: String

    /**
     * An application Context if provided by the publisher,
     * a current foreground activity or application.
     */
    val context: Context

    /**
     * The ad size provided by the publisher or selected automatically
     * for the current banner ad.
     *
     * If the ad is fullscreen or native then this property is **null**.
     *
     * If the publisher provided a `fixed size` of the ad,
     * then `MREC` may be provided as closest supported size
     * to the requested and mediation will try to load it.
     */
    val adSize: AdSize?

    /**
     * The floor bid price provided by the publisher as money of **USD** currency.
     * (A decimal value defines the minimum price to cross the bidding).
     *
     * Value is greater than or equal to 0 if publisher provided,
     * otherwise -1.0 as default.
     */
    val floor: Double

    /**
     * The floor bid price provided by the publisher as string or `unspecified`.
     * (A decimal string value defines the minimum price to cross the bidding).
     */
    val floorStr: String

    /**
     * Indicates whether the encrypted user IP is valid through [Network.userIP] check.
     *
     * If this property is **true** then the [Network.userIP] ~ [userIP]
     * at the moment of calling the [BidRequest] implementation
     * and IPv6 Address changed the last 64 bits. (IPv6 Privacy Extensions)
     *
     * @return **true** IP has been changed otherwise IP has not changed since the last call.
     */
    @Deprecated(message = "Use BidTargeting property instead")
    val isValidUserIP: Boolean

    /**
     * The advertising identifier made available to advertisers
     * for use in marketing campaigns.
     *
     * Example Android Advertising ID:  38400000-8cf0-11bd-b23e-10b96e40000d
     */
    @Deprecated(message = "Use BidTargeting property instead")
    val advertId: String

    /**
     * Targeting values supplied for this request; they replace the deprecated isValidUserIP and
     * advertId properties.
     */
    val targeting: BidTargeting

    /**
     * Returns object to create json body of the bid request.
     * Required attributes of the body by OpenRTB 2.6 standard are filled:
     *   - id
     *   - imp
     */
    fun createBody(at: Int): JSONStringer

    /**
     * Opens one impression in the body. The caller must close it with endImp after appending the
     * banner or native content, or the JSON stays unbalanced.
     */
    fun createImp(placementId: String, manager: String?, version: String?, source: JSONStringer): JSONStringer
    /**
     * Appends a banner object for this request's own adSize.
     */
    fun appendBanner(content: JSONStringer): JSONStringer
    /**
     * Appends a banner object for an explicit size, which may be null for non-banner formats.
     */
    fun appendBanner(adSize: AdSize?, content: JSONStringer): JSONStringer
    /**
     * Appends a native ad object; supportVideo says whether video assets may be requested.
     */
    fun appendNativeAd(supportVideo: Boolean, source: JSONStringer): JSONStringer
    /**
     * Closes the impression opened by createImp; call it exactly once per createImp.
     */
    fun endImp(source: JSONStringer): JSONStringer

    /**
     * Creates the OpenRTB 2.6 `app` object.
     *
     * **App.ext** - Optional attribute ext object is
     *  available for including exchange-specific extensions.
     *
     * @param id Application identifier.
     *
     * @param publisherId Publisher unique identifier
     */
    fun createApp(id: String, publisherId: String, source: JSONStringer): JSONStringer

    /**
     * The OpenRTB 2.6 `user` object is used for user identification.
     * It does not have required attributes.
     */
    fun createUser(source: JSONStringer, vararg ext: Pair<String, Any>): JSONStringer

    /**
     * Append Scaled physical height of the screen in pixels.
     * Ad request should expect a creative that is [density]x the logical dp size.
     *
     * For example, if the device display is 1080 * 1920,
     * append 1080, 1920 in pixels.
     */
    fun appendScreenSizeDP(source: JSONStringer): JSONStringer

    /**
     * Append size of the screen in dp.
     * If application landscape (surfaceRotation 1 or 3)
     * then width higher height otherwise width lower height.
     *
     * For example, if the device display is 1080 * 1920 and surfaceRotation 0,
     * append 360, 640 in dp.
     */
    fun appendScreenSize(source: JSONStringer): JSONStringer

    /**
     * Appends additional information about this app to this bid request.
     * For example appends (in metrics dp pixels): App size, Banner size, Screen size.
     *
     * @param source The JSON stringer to fill in the body of the application bid request
     */
    @Deprecated(message = "3.2.4")
    fun appendAppInfo(source: JSONStringer): JSONStringer

    /**
     * Appends additional information about the user's identifier to this bid request.
     * For example, append the ad identifier.
     *
     * @param source The JSON stringer to fill in the body of the application bid request.
     */
    @Deprecated(message = "3.2.4")
    fun appendUserInfo(source: JSONStringer): JSONStringer

    /**
     * Appends additional information about the device to this bid request.
     * For example, append installed application package names as **ids**.
     *
     * @param source The JSON stringer to fill in the body of the application bid request.
     */
    @Deprecated(message = "3.2.4")
    fun appendDeviceInfo(source: JSONStringer): JSONStringer

    /**
     * Appends compliance information to this bid request.
     *
     * **Regs** object attributes are `coppa`, `gdpr`.
     * **Regs.ext** object attributes are `us_privacy`, `dsa`.
     *
     * @see [Session.isAgeRestrictedUser]
     * @see [Session.isUserInEEA]
     * @see [Session.hasUserConsent]
     * @see [Session.hasUSNoticeOrForceCCPA]
     *
     * @param source The JSON stringer to fill in the body of the application bid request.
     */
    @Deprecated(message = "3.2.4")
    fun appendRegsInfo(source: JSONStringer): JSONStringer


    /**
     * Appends additional information about this app to this bid request.
     *
     * Method is invoked once during the bid request.
     *
     * @param source The JSON stringer to fill in the body of the application bid request.
     */
    @Deprecated(message = "3.1.3")
    fun appendBodyInfo(source: JSONStringer): JSONStringer

    /**
     * Appends additional information about this impression to this bid request.
     * For example append formatted `bid floor` to **imp.bidfloor** or other data filled in **imp.ext**
     *
     * Method is invoked once at each bid request.
     *
     * @param source The JSON stringer to fill in the body of the application bid request.
     */
    @Deprecated(message = "3.1.3")
    fun appendImpInfo(source: JSONStringer): JSONStringer
}
