/*
 * Builds a demo manager for interstitial and rewarded ads with no networks blocked. It then checks
 * the rewarded waterfall, the statuses reported while caching, a full rewarded show and the effect
 * of disabling interstitials. Loads and status changes are recorded through the manager's events
 * into plain string lists that the assertions read.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Demo settings with every network in the waterfall: rewarded ads, status and enabling.
 */
@RunWith(RobolectricTestRunner::class)
class DemoManagerTest {

    @Test
    fun rewardedAdAndManagerStatus() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val log = ArrayList<String>()
        val statuses = ArrayList<String>()
        // A manager built without an id or test mode is expected to throw from initialize.
        val emptyId = runCatching { CAS.buildManager().initialize(activity) }.exceptionOrNull()
        assertTrue("an empty id needs the test mode", emptyId is RuntimeException)
        val manager = CAS.buildManager()
            .withTestAdMode(true)
            .withMediationExtras("demoMediation", "1")
            .withAdTypes(AdType.Interstitial, AdType.Rewarded)
            .initialize(activity)
        assertEquals("demo", manager.managerID)
        manager.lastPageAdContent = null
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { log.add("loaded $type") }
            override fun onAdFailedToLoad(type: AdType, error: String?) { log.add("failed $type $error") }
        })
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(status: AdStatusHandler) { statuses.add(status.network) }
        })
        assertTrue(idleUntil { "loaded Rewarded" in log })
        // The waterfall is split between getMediationOrder and the first part of getInternalRef.
        // Together they must list each of these networks exactly once, in any order.
        val order = manager.getMediationOrder(AdType.Rewarded).map { it.net } +
            manager.getInternalRef(AdType.Rewarded, true, null)!!.first.map { it.net }
        val sdkNetworks = listOf("AdMob", "AppLovin", "IronSource", "AdColony", "Unity", "Vungle",
            "MoPub", "Facebook", "Yandex", "InMobi", "FairBid", "SuperAwesome", "myTarget")
        assertEquals(sdkNetworks.sorted(), order.sorted())
        assertTrue(manager.isAdReady(AdType.Rewarded))
        // The cached agents again come from both parts, and each of them must have been reported
        // through onStatusChanged.
        val cached = (manager.getMediationStatus(AdType.Rewarded) +
            manager.getInternalRef(AdType.Rewarded, true, null)!!.second).filter { it.isAdCached }
        assertTrue(cached.isNotEmpty() && cached.all { it.network in statuses })

        manager.showRewardedAd(activity, object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { log.add("shown ${ad.network}") }
            override fun onComplete() { log.add("complete") }
            override fun onClosed() { log.add("closed") }
        })
        assertTrue(idleUntil { "closed" in log })
        val shown = log.filter { it.startsWith("shown") || it == "complete" || it == "closed" }
        val network = manager.getLastActiveMediation(AdType.Rewarded)
        assertTrue(cached.any { it.network == network })
        // The callbacks must arrive in this order, with the network the manager reports as last
        // active, which must be one of the cached agents.
        assertEquals(listOf("shown $network", "complete", "closed"), shown)

        // A disabled type neither loads nor is ready.
        manager.setEnabled(AdType.Interstitial, false)
        // Waits for the change to show in isEnabled before readiness is checked.
        assertTrue(idleUntil { !manager.isEnabled(AdType.Interstitial) })
        assertFalse(manager.isAdReady(AdType.Interstitial))
        log.clear()
        manager.loadInterstitial()
        assertTrue(idleUntil { log.isNotEmpty() })
        // A load of a disabled type is answered by a single failure with this message and no load.
        assertEquals(listOf("failed Interstitial Manager is disabled"), log)
    }
}
