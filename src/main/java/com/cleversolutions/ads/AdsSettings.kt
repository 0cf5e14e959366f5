package com.cleversolutions.ads

/**
 * Settings shared by every manager: loading, refresh and interval timing, privacy, debug and sound.
 */
interface AdsSettings {
    var loadingMode: Int
    /**
     * The name and version are set together through setPluginPlatform and only read here.
     */
    val pluginPlatformName: String?
    val pluginPlatformVersion: String?
    fun setPluginPlatform(name: String?, version: String?)

    /** Seconds between banner refreshes. */
    var bannerRefreshInterval: Int

    /** Seconds that must pass after an interstitial before the next one is shown. */
    var interstitialInterval: Int
    fun restartInterstitialInterval()

    /**
     * These flags are nullable, so null is a third state besides true and false.
     */
    var consent: Boolean?
    var doNotSell: Boolean?
    var isTaggedForChildren: Boolean?

    var userConsent: Int

    var ccpaStatus: Int

    var taggedAudience: Int
    var analyticsCollectionEnabled: Boolean
    var debugMode: Boolean
    var mutedAdSounds: Boolean
    var testDeviceIDs: Set<String>
    var isExecuteCallbacksInUIThread: Boolean
    var allowInterstitialAdsWhenVideoCostAreLower: Boolean
}
