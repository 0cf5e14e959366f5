/*
 * Drives CASBannerView against a demo manager with AdMob as its only unblocked network, watching
 * the load and content callbacks through Events and the banner's child views. The tests cover
 * sizes read from the XML attribute and from the screen, the timed refresh, reloading after
 * rotation or a manager size change, a size no network serves, and replacing and destroying an ad.
 * Several tests set the global CAS.settings.loadingMode to 5 to hold back loads they did not ask
 * for, then set it back to 2.
 */
package com.cleversolutions.ads.android

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.idleUntil
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * The tests of this class share one demo manager, so each uses a banner size of its own: a load
 * serves the first waiting banner of its size.
 */
@RunWith(RobolectricTestRunner::class)
class CASBannerViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** A demo manager whose waterfall holds only AdMob, with the house ad turned off. */
    private fun buildManager(): MediationManager {
        // Built from AdNetwork.values(), so a network added to the enum is blocked too without
        // editing this line.
        val others = AdNetwork.values().filter { it != AdNetwork.ADMOB }.joinToString(" ")
        var ready = false
        val manager = CAS.buildManager().withManagerId("demo").withTestAdMode(true)
            .withMediationExtras("demoMediation", "1")
            .withMediationExtras("blockNets", others)
            .withInitListener { _, _ -> ready = true }
            .initialize(activity)
        manager.lastPageAdContent = null
        // Initialisation completes later, and the test fails here if the init listener has not
        // fired before idleUntil gives up.
        assertTrue(idleUntil { ready })
        return manager
    }

    private fun xmlBanner(size: String?): CASBannerView {
        val attrs = Robolectric.buildAttributeSet()
        // With null the attribute is left out, which lets a test read the size a banner gets
        // without it.
        if (size != null) attrs.addAttribute(R.attr.bannerSize, size)
        return CASBannerView(activity, attrs.build())
    }

    /**
     * Records each callback as a string in arrival order and keeps the last shown handler, so
     * tests can reach the agent that was shown.
     */
    private class Events : LoadAdCallback, AdCallback {
        val log = ArrayList<String>()
        var shown: AdStatusHandler? = null
        override fun onAdLoaded() { log.add("loaded") }
        override fun onAdFailedToLoad(error: AdError) { log.add("failed ${error.code}") }
        override fun onShown(ad: AdStatusHandler) {
            shown = ad
            log.add("shown ${ad.network}")
        }
    }

    @Test
    fun bannerFromXmlLoadsAndShowsAdapterView() {
        buildManager()
        val banner = xmlBanner("MediumRectangle")
        val events = Events()
        banner.setLoadCallback(events)
        banner.setContentCallback(events)
        // There is no loadNextAd call, so attaching the banner to the window is what starts the
        // load here.
        activity.setContentView(banner)
        assertEquals(AdSize.MEDIUM_RECTANGLE, banner.size)
        assertTrue(idleUntil { "shown AdMob" in events.log })
        // The log is compared as a set, since the test needs both events but not their count or
        // order.
        assertEquals(setOf("loaded", "shown AdMob"), events.log.toSet())
        assertTrue(banner.isAdReady)
        assertTrue(banner.getChildAt(0) is AdView)
    }

    @Test
    fun bannerRefreshesAfterInterval() {
        CAS.settings.bannerRefreshInterval = 10
        val banner = CASBannerView(activity, buildManager())
        val loadTimes = ArrayList<Long>()
        banner.setLoadCallback(object : LoadAdCallback {
            override fun onAdLoaded() { loadTimes.add(SystemClock.uptimeMillis()) }
            override fun onAdFailedToLoad(error: AdError) {}
        })
        activity.setContentView(banner)
        assertTrue(idleUntil { loadTimes.isNotEmpty() })
        val first = banner.getChildAt(0)
        // Waits until the recorded loads span at least the 10 s interval. The gap between the last
        // two loads must then fall within 10 to 13 s, and the child must be a new AdView.
        assertTrue(idleUntil(30_000) { loadTimes.last() - loadTimes.first() >= 10_000 })
        val gap = loadTimes.last() - loadTimes[loadTimes.size - 2]
        assertTrue("refreshed after $gap ms", gap in 10_000..13_000)
        assertTrue(banner.getChildAt(0) is AdView && banner.getChildAt(0) !== first)
    }

    @Test
    fun sizeFollowsAttributeAndScreen() {
        CAS.settings.loadingMode = 5 // these banners must not wait in the shared manager
        RuntimeEnvironment.setQualifiers("w400dp-h800dp-port")
        // At 400 dp wide in portrait, Smart gives BANNER and Adaptive gives 400x90 valid only in
        // portrait. At 800x400 dp in landscape, Smart gives LEADERBOARD and Adaptive gives 800x60.
        assertEquals(AdSize.BANNER, xmlBanner("Smart").size)
        val portrait = xmlBanner("Adaptive").size
        assertEquals(listOf(400, 90, true), listOf(portrait.width, portrait.height, portrait.isAdaptive))
        assertTrue(portrait.isValidOrientation(Configuration.ORIENTATION_PORTRAIT))
        assertFalse(portrait.isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))
        assertEquals(AdSize.BANNER, xmlBanner("Banner").size)
        assertEquals(AdSize.LEADERBOARD, xmlBanner("Leaderboard").size)
        assertEquals(AdSize.MEDIUM_RECTANGLE, xmlBanner("MediumRectangle").size)
        // A banner without the attribute is expected to take AdSize.getDefault().
        assertEquals(AdSize.getDefault(), xmlBanner(null).size)
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land")
        assertEquals(AdSize.LEADERBOARD, xmlBanner("Smart").size)
        val landscape = xmlBanner("Adaptive").size
        assertEquals(listOf(800, 60), listOf(landscape.width, landscape.height))
        assertTrue(landscape.isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))
        CAS.settings.loadingMode = 2
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    fun adaptiveBannerFollowsRotation() {
        val banner = CASBannerView(activity, buildManager())
        banner.size = AdSize.getAdaptiveBannerInScreen(activity)
        val events = Events()
        banner.setLoadCallback(events)
        banner.setContentCallback(events)
        activity.setContentView(banner)
        assertTrue(idleUntil { "shown AdMob" in events.log })
        events.log.clear()
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-land")
        banner.dispatchConfigurationChanged(activity.resources.configuration)
        // Gives the banner one second of main looper time to react to the new configuration before
        // its size is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        val size = banner.size
        // The adaptive size is recomputed for the rotated screen, and a new load and show must
        // follow.
        assertEquals(listOf(800, 60, true), listOf(size.width, size.height, size.isAdaptive))
        assertTrue(idleUntil { "shown AdMob" in events.log })
        assertTrue("loaded" in events.log)
    }

    @Test
    fun managerSizeChangeReloadsWaitingBanner() {
        val manager = buildManager()
        manager.setEnabled(AdType.Banner, false)
        CAS.settings.loadingMode = 5 // only the explicit load below
        val banner = CASBannerView(activity, manager)
        val events = Events()
        banner.setLoadCallback(events)
        banner.loadNextAd()
        assertTrue(idleUntil { events.log.isNotEmpty() }) // waits in the queue of its size
        CAS.settings.loadingMode = 2
        manager.bannerSize = AdSize(320, 100)
        manager.setEnabled(AdType.Banner, true)
        assertTrue(idleUntil { "loaded" in events.log })
        // The log must hold exactly two failures with code 1 and then one load, in that order. Any
        // extra failure or a second load fails the test.
        assertEquals(listOf("failed 1", "failed 1", "loaded"), events.log)
        // Restores the size that the other tests of this class rely on, since they share the
        // manager.
        manager.bannerSize = AdSize.BANNER
    }

    @Test
    @Config(qualifiers = "w300dp-h600dp")
    fun sizeThatFitsNoNetworkSizeFailsToLoad() {
        buildManager()
        val banner = xmlBanner("Adaptive") // 300 dp wide: narrower than 320x50
        val events = Events()
        banner.setLoadCallback(events)
        activity.setContentView(banner)
        assertTrue(idleUntil { events.log.isNotEmpty() })
        // Only failures with code 3 are allowed, and no child view is added for a size no network
        // can fill.
        assertEquals(setOf("failed 3"), events.log.toSet())
        assertEquals(0, banner.childCount)
    }

    @Test
    fun endedAdIsReplacedAndDestroyReleasesAgent() {
        val manager = buildManager()
        // One load, once the size is set: a load at the manager's size would send a second ad.
        CAS.settings.loadingMode = 5
        val banner = CASBannerView(activity, manager, AdPosition.BottomCenter)
        banner.size = AdSize.LEADERBOARD
        banner.disableAdRefresh() // the next ad must come from the ended ad's report
        val events = Events()
        banner.setLoadCallback(events)
        banner.setContentCallback(events)
        activity.setContentView(banner)
        // The AdPosition.BottomCenter passed to the constructor becomes the banner's gravity.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, banner.gravity)
        banner.loadNextAd()
        assertTrue(idleUntil { events.shown != null })
        CAS.settings.loadingMode = 2
        // The shown handler is the mediation agent itself, so the test can drive its load failure
        // directly.
        val ended = events.shown as MediationBannerAgent
        ended.onAdFailedToLoad("Expired") // the network ends the ad on screen
        // The worker hands the failure report and then the next ad to the main looper.
        assertTrue(idleUntil { events.shown !== ended && "failed 3" in events.log })

        // This is the replacement agent, and its view must be a child of the banner before destroy
        // is called.
        val agent = events.shown as MediationBannerAgent
        val adView = agent.view!!
        assertTrue(adView.parent === banner)
        banner.destroy()
        // The view is detached at once; the ad is disposed on the worker thread after that.
        assertTrue(idleUntil { agent.view == null && !agent.isAdCached })
        assertFalse(banner.isAdReady)
        assertNull(adView.parent)
    }
}
