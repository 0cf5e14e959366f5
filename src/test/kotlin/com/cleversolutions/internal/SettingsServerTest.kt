/*
 * Runs the settings path against the local server. A manager for interstitial and rewarded ads
 * fetches settings that set the interstitial waterfall order and the impression intervals, and the
 * settings are written to the cache. The test then shows interstitials and checks that the 30 s
 * interval blocks both a direct show and a rewarded show that falls back to the interstitial. With
 * the interval at zero the fallback must work. Each step waits through idleUntil on the callback
 * strings that Events records, and the test ends by asking for the settings again and expecting a
 * 304.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.Events
import com.cleversolutions.idleUntil
import com.cleversolutions.internal.mediation.MediationManagerImpl
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Settings from the settings server: InMobi (fails to fill) then AdMob for interstitials,
 * InMobi only for rewarded ads.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsServerTest {

    @Test
    fun serverSettingsDriveInterstitialsAndRewardedFallback() {
        LocalServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = Events()
        var initialized = false
        // Set before the manager is built, because the rewarded shows below count on falling back
        // to the interstitial.
        CAS.settings.allowInterstitialAdsWhenVideoCostAreLower = true
        val manager: MediationManager = CAS.buildManager()
            .withManagerId("server.test")
            .withAdTypes(AdType.Interstitial, AdType.Rewarded)
            .withInitListener { success, _ -> initialized = success }
            .initialize(activity)
        manager.onAdLoadEvent.add(events)
        assertTrue(idleUntil { initialized && "loaded Interstitial" in events.list })
        // The match uses the prefix and the bundle parameter that carries the manager id, so the
        // order of the query parameters does not matter.
        assertTrue(LocalServer.requests.any { it.startsWith("GET settings.example/config.php") && "bundle=server.test" in it })
        // Each identifier joins the network and the label with an underscore, as "AdMob_a" does in
        // EngineRulesTest.
        assertEquals(listOf("InMobi_a", "AdMob_b"), manager.getMediationOrder(AdType.Interstitial).map { it.identifier })
        assertTrue("remote intervals apply", CAS.settings.interstitialInterval == 30 && CAS.settings.bannerRefreshInterval == 20)
        assertTrue("the settings are cached", File(activity.cacheDir, "CASdata11t").exists())
        // The rewarded load must fail before the fallback checks, so those shows cannot reach a
        // rewarded ad.
        assertTrue(idleUntil { events.list.any { it.startsWith("failed Rewarded") } })
        assertTrue(manager.isAdReady(AdType.Interstitial))

        manager.showInterstitial(activity, events)
        assertTrue(idleUntil { "closed" in events.list })
        // InMobi fails to fill, so the first impression comes from AdMob.
        assertEquals("shown AdMob", events.list.first { it.startsWith("shown") })
        assertEquals("AdMob", manager.getLastActiveMediation(AdType.Interstitial))

        // The next ad loads, but the 30 s interval blocks it, for the rewarded fallback too.
        assertTrue(idleUntil { events.list.count { it == "loaded Interstitial" } == 2 })
        // The ad has loaded twice, but the 30 s interval since the last impression keeps it from
        // being ready.
        assertFalse(manager.isAdReady(AdType.Interstitial))
        // Cleared so that last() below reads the failure message of this show.
        events.list.clear()
        manager.showRewardedAd(activity, events)
        assertTrue(idleUntil { events.list.any { it.startsWith("show failed") } })
        assertEquals("show failed The interval between impressions Ad has not yet passed.", events.list.last())

        // Once the interval passes, the rewarded show falls back to the interstitial.
        CAS.settings.interstitialInterval = 0
        events.list.clear()
        manager.showRewardedAd(activity, events)
        assertTrue(idleUntil { "closed" in events.list })
        // Only impressions and closes are kept, in order, so load events between them do not
        // affect the check.
        assertEquals(listOf("shown AdMob", "closed"), events.list.filter { it == "closed" || it.startsWith("shown") })

        // A later update asks again with the cached date and the server answers 304.
        SettingsLoader.loadRemote(manager as MediationManagerImpl,
            SettingsLoader.buildSettingsUrl("server.test", 6)!!)
        // The local server's list of not-modified answers must hold this manager id and nothing
        // else.
        assertEquals(listOf("server.test"), LocalServer.notModified)
    }
}
