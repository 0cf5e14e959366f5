/*
 * Maps a network name string to two things: whether that network's activity class is present on
 * the classpath, and a new mediation adapter instance for it. Both functions key on the same
 * eighteen case-sensitive names, such as "AdMob" or "myTarget", and any other name gives null from
 * either. The two calls are independent and keep no state, so they can be called in any order.
 */
package com.cleversolutions.adapters

import com.cleversolutions.adapters.adcolony.AdColonyAdapter
import com.cleversolutions.adapters.admob.AdMobMediationAdapter
import com.cleversolutions.adapters.applovin.AppLovinAdapter
import com.cleversolutions.adapters.audiencenet.AudienceNetworkAdapter
import com.cleversolutions.adapters.awesome.SuperAwesomeAdapter
import com.cleversolutions.adapters.fairbid.FairBidAdapter
import com.cleversolutions.adapters.inmobi.InMobiAdapter
import com.cleversolutions.adapters.ironsource.IronSourceAdapter
import com.cleversolutions.adapters.mopub.MoPubAdapter
import com.cleversolutions.adapters.mytarget.MyTargetAdapter
import com.cleversolutions.adapters.unity.UnityMediationAdapter
import com.cleversolutions.adapters.vungle.VungleAdapter
import com.cleversolutions.adapters.yandex.YandexAdapter
import com.cleversolutions.ads.mediation.MediationAdapter

object NetworkAdapters {

    /**
     * Returns null for an unknown name, true when the mapped class can be loaded, and false when
     * loading throws. For "Vungle" it tries com.vungle.warren.ui.VungleActivity, and if that SDK
     * is not packaged, Class.forName fails and the result is false.
     */
    fun isActivityAvailable(net: String): Boolean? {
        val className = when (net) {
            "AdMob" -> "com.google.android.gms.ads.AdActivity"
            "AppLovin" -> "com.applovin.adview.AppLovinFullscreenActivity"
            "IronSource" -> "com.ironsource.sdk.controller.InterstitialActivity"
            "AdColony" -> "com.adcolony.sdk.AdColonyInterstitialActivity"
            "Unity" -> "com.unity3d.services.ads.adunit.AdUnitActivity"
            "Vungle" -> "com.vungle.warren.ui.VungleActivity"
            "MoPub" -> "com.mopub.mobileads.MoPubFullscreenActivity"
            "Facebook" -> "com.facebook.ads.AudienceNetworkActivity"
            "Yandex" -> "com.yandex.mobile.ads.common.AdActivity"
            "StartApp" -> "com.startapp.sdk.ads.interstitials.OverlayActivity"
            "InMobi" -> "com.inmobi.ads.rendering.InMobiAdActivity"
            "FairBid" -> "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
            "SuperAwesome" -> "tv.superawesome.sdk.publisher.SAInterstitialAd"
            "Kidoz" -> "com.kidoz.sdk.api.ui_views.interstitial.KidozAdActivity"
            "myTarget" -> "com.my.target.common.MyTargetActivity"
            "PSVTarget" -> "com.cleversolutions.targetad.views.InterstitialAdActivity"
            "Pangle" -> "com.bytedance.sdk.openadsdk.activity.TTLandingPageActivity"
            "Mintegral" -> "com.mbridge.msdk.activity.MBCommonActivity"
            else -> return null
        }
        // Catching Throwable rather than only ClassNotFoundException also turns errors raised
        // while loading or initializing the class into false.
        return try {
            Class.forName(className)
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Adapters referenced directly are built with their constructors, while StartApp, Kidoz,
     * PSVTarget, Pangle and Mintegral are created by class name through reflection, so this file
     * compiles without those modules. For those five, newInstance calls the no-argument
     * constructor and as? gives null if the object is not a MediationAdapter, while a missing
     * class surfaces as the exception Class.forName throws.
     */
    fun createAdapter(net: String): MediationAdapter? {
        return when (net) {
            "AdMob" -> AdMobMediationAdapter()
            "AppLovin" -> AppLovinAdapter()
            "IronSource" -> IronSourceAdapter()
            "AdColony" -> AdColonyAdapter()
            "Unity" -> UnityMediationAdapter()
            "Vungle" -> VungleAdapter()
            "MoPub" -> MoPubAdapter()
            "Facebook" -> AudienceNetworkAdapter()
            "Yandex" -> YandexAdapter()
            "StartApp" -> Class.forName("com.cleversolutions.adapters.startio.StartAppAdapter")
                .newInstance() as? MediationAdapter
            "InMobi" -> InMobiAdapter()
            "FairBid" -> FairBidAdapter()
            "SuperAwesome" -> SuperAwesomeAdapter()
            "Kidoz" -> Class.forName("com.cleversolutions.adapters.kidoz.KidozAdapter")
                .newInstance() as? MediationAdapter
            "myTarget" -> MyTargetAdapter()
            "PSVTarget" -> Class.forName("com.cleversolutions.targetad.TargetAdProvider")
                .newInstance() as? MediationAdapter
            "Pangle" -> Class.forName("com.cleversolutions.adapters.pangle.PangleAdapter")
                .newInstance() as? MediationAdapter
            "Mintegral" -> Class.forName("com.cleversolutions.adapters.mintegral.MintegralAdapter")
                .newInstance() as? MediationAdapter
            else -> null
        }
    }
}
