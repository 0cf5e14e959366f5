package com.cleversolutions.adapters.yandex

import com.cleversolutions.ads.mediation.MediationAdapter
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.yandex.mobile.ads.common.MobileAds

/**
 * Yandex Mobile Ads: interstitial and rewarded ads by block id; the SDK needs no initialization.
 * The settings keys of the block ids follow the other networks' naming.
 */
class YandexAdapter : MediationAdapter("Yandex") {

    override fun getVersionAndVerify(): String = MobileAds.getLibraryVersion()

    /**
     * No minimum version is required.
     */
    override fun getRequiredVersion(): String = ""

    /**
     * Reports success at once. There is nothing to initialize.
     */
    override fun initMain() = onInitialized(true, "")

    /**
     * The demo block ids are used when the settings keys are missing.
     */
    override fun initInterstitial(info: MediationInfo): MediationAgent =
        YandexInterstitialAgent(info.getString("inter_PlacementID", "demo-interstitial-yandex"))

    override fun initRewarded(info: MediationInfo): MediationAgent =
        YandexRewardedAgent(info.getString("reward_PlacementID", "demo-rewarded-yandex"))
}
