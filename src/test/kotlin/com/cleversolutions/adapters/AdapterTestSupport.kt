package com.cleversolutions.adapters

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/** Builds a demo manager whose waterfall holds only [net]: every other network is blocked. */
fun demoManagerFor(net: String): Pair<Activity, MediationManager> {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val manager = CAS.buildManager()
        .withManagerId("demo")
        .withTestAdMode(true)
        .withMediationExtras("demoMediation", "1")
        .withMediationExtras("blockNets", AdNetwork.values().filter { it != net }.joinToString(" "))
        .initialize(activity)
    return activity to manager
}

/** Records what the app's callbacks see. */
class Events : AdCallback, AdLoadCallback, LoadAdCallback {
    val list = ArrayList<String>()
    override fun onShown(ad: AdStatusHandler) { list.add("shown ${ad.network}") }
    override fun onShowFailed(message: String) { list.add("show failed $message") }
    override fun onComplete() { list.add("complete") }
    override fun onClosed() { list.add("closed") }
    override fun onAdLoaded(type: AdType) { list.add("loaded $type") }
    override fun onAdFailedToLoad(type: AdType, error: String?) { list.add("failed $type $error") }
    override fun onAdLoaded() { list.add("loaded") }
    override fun onAdFailedToLoad(error: AdError) { list.add("failed ${error.message}") }
}

/**
 * Through a demo manager holding only [net]: loads a banner in a [CASBannerView] and checks that the
 * view shown in it is a [bannerView] (null: the network has no banner), then loads and shows an
 * interstitial and a rewarded ad and checks the app's callbacks.
 */
fun assertNetworkShowsAds(net: String, bannerView: Class<out View>?) {
    val (activity, manager) = demoManagerFor(net)
    if (bannerView != null) {
        val banner = CASBannerView(activity, manager)
        val events = Events()
        banner.setContentCallback(events)
        banner.size = AdSize.BANNER
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(banner)
        idleUntil(20_000) { "shown $net" in events.list }
        println("banner events ${events.list}; child ${banner.getChildAt(0)}; ${manager.getMediationStatus(AdType.Banner).map { it.network + ":" + it.status + ":" + it.error }}")
        assertTrue(events.list.toString(), "shown $net" in events.list)
        var shown: View? = banner
        while (shown != null && !bannerView.isInstance(shown)) shown = (shown as? ViewGroup)?.getChildAt(0)
        assertTrue("the network's view is in the banner view", shown != null)
    }
    for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
        val events = Events()
        manager.onAdLoadEvent.add(events)
        if (type == AdType.Rewarded) manager.loadRewardedAd() else manager.loadInterstitial()
        idleUntil { "loaded $type" in events.list }
        println("$type load ${events.list}; ${manager.getMediationStatus(type).map { it.network + ":" + it.status + ":" + it.error }}")
        manager.onAdLoadEvent.remove(events)
        events.list.clear()
        if (type == AdType.Rewarded) manager.showRewardedAd(activity, events)
        else manager.showInterstitial(activity, events)
        idleUntil { "closed" in events.list }
        println("$type show ${events.list}")
        assertEquals(listOf("shown $net", "complete", "closed"), events.list)
    }
}
