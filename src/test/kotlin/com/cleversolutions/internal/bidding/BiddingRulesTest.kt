package com.cleversolutions.internal.bidding

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.cleversolutions.adapters.applovin.AppLovinBiddingUnit
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.bidding.BidResponse
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.idleUntil
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.cleversolutions.internal.mediation.MediationInfoData
import com.cleversolutions.internal.mediation.MediationManagerImpl
import localserver.LocalServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * Server settings: AppLovin (MAX, 1.0) bids and AdMob (eCPM 2.0) runs the waterfall for
 * interstitials; the test adds units of its own to the auction. The bid units' package is
 * instrumented, so a bid's lifetime runs on the looper's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.cleversolutions.ads.bidding"])
class BiddingRulesTest {

    /** Bids [price] at once, or never answers when it is null; its ad loads through AdMob. */
    private class TestUnit(label: String, private val price: Double?, adUnit: String) :
        BiddingUnit(2, MediationInfoData("AdMob", label, "{\"inter_AdUnit\":\"$adUnit\"}"), false) {
        /**
         * The loss reasons received, in order.
         */
        val losses = ArrayList<Int>()
        override fun bid(context: Context, testAd: Int, adSettings: AdsSettings, floor: String) {
            // With a null price, onRequestSuccess is never called, so the unit stays pending until
            // the auction times it out.
            price?.let { bid = BidResponse(JSONObject(), "", "", "USD", it, ""); onRequestSuccess() }
        }
        /**
         * The ad is loaded through AdMob's adapter, using this unit's data.
         */
        override fun initAgent(): MediationAgent = AdapterRegistry.findAdapter("AdMob")!!.initInterstitial(data)
        override fun sendLossNotice(reason: Int, highestPrice: Double) {
            losses.add(reason)
            super.sendLossNotice(reason, highestPrice)
        }
    }

    @Test
    fun timeoutLowerBidFailedWinnerAndExpiredBid() {
        LocalServer.start()
        // The loading mode is set before the manager is built, so it takes effect for this
        // manager.
        CAS.settings.loadingMode = 5
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = BidEvents()
        var initialized = false
        val manager = CAS.buildManager()
            .withManagerId("bidding.rules")
            .withAdTypes(AdType.Interstitial)
            .withInitListener { success, _ -> initialized = success }
            .initialize(activity)
        manager.onAdLoadEvent.add(events)
        assertTrue(idleUntil { initialized })
        val bidding = (manager as MediationManagerImpl).getMediation(AdType.Interstitial)!!.biddingManager
        // The server settings give exactly one bid unit: MAX.
        val max = bidding.bidItems.single()
        val slow = TestUnit("slow", null, "inter-unit")
        val low = TestUnit("low", 0.5, "inter-unit")
        // An empty ad unit makes this winner's ad fail to load.
        val high = TestUnit("high", 3.0, "")
        // The units are added after initialising, so they take part in the next auction.
        bidding.bidItems += listOf(slow, low, high)

        fun loadAndShow(): String {
            events.log.clear()
            manager.loadInterstitial()
            assertTrue(idleUntil { "loaded Interstitial" in events.log })
            manager.showInterstitial(activity, events)
            assertTrue(idleUntil { "closed" in events.log })
            return events.log.first { it.startsWith("shown") }
        }
        // MAX loads at 1.0, the slow unit times out and is skipped, the low unit bids under the
        // floor, the high unit wins at 3.0 but its ad fails to load. MAX is then the winner and
        // the floor of the waterfall, where AdMob (2.0) beats it: the bids lose to the waterfall.
        assertEquals("shown AdMob 2.0", loadAndShow())
        // Status 2 is left by a timeout, and 3 by a failed load.
        assertEquals(2, slow.currStatus)
        assertEquals(3, high.currStatus)
        assertEquals(listOf(BiddingUnit.LOSS_REASON_NOT_HIGHER_THAN_WATERFALL), low.losses)
        // The agent is kept to check later that it is replaced, not reused.
        val maxAgent = max.agent
        assertTrue("a loss within the bid's lifetime keeps the MAX ad", max.isAdCached)

        // Past its 2 minutes the MAX ad is dropped at its next loss, and the next auction loads a
        // new one instead of offering the expired ad again.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.MINUTES)
        assertEquals("shown AdMob 2.0", loadAndShow())
        // The expired MAX ad was dropped at this loss.
        assertEquals(null, max.agent)
        loadAndShow()
        // The next auction loaded a new MAX agent.
        assertTrue(max.isAdCached && max.agent != null && max.agent !== maxAgent)
        // A late load of the dropped agent leaves the new bid alone.
        (max as AppLovinBiddingUnit).handleLoadedAd(maxAgent!!, MaxAd("Late", 0.005))
        // The late ad's 0.005 does not replace the current bid of 1.0.
        assertEquals(1.0, max.cpm, 0.0)
    }
}
