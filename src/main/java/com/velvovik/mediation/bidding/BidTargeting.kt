package com.velvovik.mediation.bidding

/**
 * Device, app and block-list data for building the OpenRTB app, device, user and bcat, badv and
 * bapp fields. Nullable values may be absent and should be left out of the request.
 */
interface BidTargeting {

    /**
     * The human readable name / description of the app.
     */
    val appName: String?

    /**
     * The application version.
     */
    val appVersion: String?

    /**
     * The application version code.
     */
    val appVersionCode: Long

    /**
     * Developer specified app-set identifier,
     * property is meant to help developers manage permissions for a use-case shared
     * across their apps in a particular App Set.
     */
    val appSetId: String?

    /**
     * The [appStoreUrl] package name or custom platform-specific identifier intended
     * to uniquely identify the app in a packaged format (e.g. `"com.foo.mygame"` or `"123456789"`).
     */
    val appStorePackage: String?

    /**
     * The app's downloadable URL for bundle.
     */
    val appStoreUrl: String?

    /**
     * An app store specific category identifier.
     */
    val appStoreCategory: String?

    /**
     * The device type that this module runs on.
     */
    val deviceType: Int

    /**
     * The unique user agent for a caller's browser.
     */
    val deviceUserAgent: String?

    /**
     * The device `MD5` hashed identifier.
     */
    val deviceIdMD5: String?

    /**
     * Current IP address of the device. IPv4 address.
     */
    val ipV4: String?

    /**
     * Current IP address of the device. IPv6 address.
     */
    val ipV6: String?

    val countryIso3: String?

    /**
     * The advertising identifier made available to advertisers
     * for use in marketing campaigns.
     * Example Android Advertising ID:  38400000-8cf0-11bd-b23e-10b96e40000d
     */
    val advertId: String?

    /**
     * Indicates whether the user has limited ad tracking enabled, or not.
     */
    val advertLimitTracking: Int

    /**
     * The human readable carrier name.
     * Phone operator or ISP. Example: "Verizon", "T-Mobile","Spectrum"
     */
    val carrierName: String?

    /**
     * Indicating whether the bid request comes for insecure (0) or secure (1) trusted content.
     */
    val secureRequest: Int

    /**
     * Block list by IAB content categories.
     *
     * The set contains IAB token strings categories of blocked advertiser's categories.
     * For example: "IAB7", "IAB8-5".
     */
    val blockedIABCategory: Set<String>?

    /**
     * Block list of advertiser's app bundle or package names.
     *
     * The set contains advertiser's similar app bundle or package names to be blocked from the candidate ads.
     * To maximize compatibility choose platform-specific bundles instead of SDK-specific bundles.
     * For example, on Android: "com.company.application", not "android.company.application".
     */
    val blockedAdApps: Set<String>?

    /**
     * Block list of advertiser domains.
     *
     * The set contains advertiser's domain names to be blocked from the candidate ads.
     */
    val blockedAdDomain: Set<String>?
}
