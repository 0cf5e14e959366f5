package com.cleversolutions.adapters

import android.app.Activity
import android.location.Location
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.Audience
import com.cleversolutions.ads.CCPAStatus
import com.cleversolutions.ads.ConsentStatus
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.Events
import com.cleversolutions.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric

/** The location the app gives in [CAS.targetingOptions] before the networks start. */
val userLocation = Location("test").apply { latitude = 55.75; longitude = 37.62 }

/**
 * Builds a demo manager whose waterfall holds only [net] (every other network is blocked), for a
 * female user of 25 at [userLocation] who denied GDPR consent, opted out of the sale of her data
 * and is not tagged as a child. [extras] go to the manager as mediation extras.
 */
fun demoManagerFor(net: String, blockNets: String = AdNetwork.values().filter { it != net }.joinToString(" "),
                   extras: Map<String, String> = emptyMap()): Pair<Activity, MediationManager> {
    // Global targeting and privacy settings are set before the manager is built, so each network
    // sees them when it starts.
    CAS.targetingOptions.apply { age = 25; gender = 2; location = userLocation }
    CAS.settings.apply {
        userConsent = ConsentStatus.DENIED
        ccpaStatus = CCPAStatus.OPT_OUT_SALE
        taggedAudience = Audience.NOT_CHILDREN
    }
    // setup() drives the activity through create, start and resume before the manager uses it.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val manager = CAS.buildManager()
        .withManagerId("demo")
        .withTestAdMode(true)
        .withMediationExtras("demoMediation", "1")
        .withMediationExtras("blockNets", blockNets)
        .also { builder -> extras.forEach { builder.withMediationExtras(it.key, it.value) } }
        .initialize(activity)
    return activity to manager
}


/**
 * Through a demo manager holding only [net]: loads a banner in a [CASBannerView] and checks that the
 * view shown in it is (or holds) a [bannerView] (null: no banner to check), then loads and shows an
 * interstitial and a rewarded ad and checks the app's callbacks. Returns the network's banner view.
 */
fun assertNetworkShowsAds(net: String, bannerView: Class<out View>?, extras: Map<String, String> = emptyMap()): View? {
    val (activity, manager) = demoManagerFor(net, extras = extras)
    var shown: View? = null
    if (bannerView != null) {
        val banner = CASBannerView(activity, manager)
        val events = Events()
        banner.setContentCallback(events)
        banner.size = AdSize.BANNER
        // The banner is added to the activity's content view before waiting for it to show.
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(banner)
        // The house ad shows first, until the network's banner is loaded.
        idleUntil(20_000) { "shown $net" in events.list }
        assertTrue(events.list.toString(), "shown $net" in events.list)
        shown = banner
        // Walks down the first child until the class matches. It ends at null on a view that is
        // not a group or on an empty group.
        while (shown != null && !bannerView.isInstance(shown)) shown = (shown as? ViewGroup)?.getChildAt(0)
        assertNotNull("the network's view is in the banner view", shown)
    }
    for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
        val events = Events()
        // This listener is registered only for its own load and removed right after, so later
        // loads do not write into its list.
        manager.onAdLoadEvent.add(events)
        if (type == AdType.Rewarded) manager.loadRewardedAd() else manager.loadInterstitial()
        idleUntil { "loaded $type" in events.list }
        assertTrue("$type: ${events.list}", "loaded $type" in events.list)
        manager.onAdLoadEvent.remove(events)
        // Cleared so the assertion below sees only callbacks from the show.
        events.list.clear()
        if (type == AdType.Rewarded) manager.showRewardedAd(activity, events)
        else manager.showInterstitial(activity, events)
        idleUntil { "closed" in events.list }
        // Interstitials must also report complete, in exactly this order.
        assertEquals("$type", listOf("shown $net", "complete", "closed"), events.list)
    }
    return shown
}
