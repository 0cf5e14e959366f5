package com.cleversolutions.internal.bidding

import android.app.Activity
import android.location.Location
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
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
import org.robolectric.Shadows.shadowOf

/**
 * Server settings with bidding networks only: myTarget then Vungle bid for interstitials;
 * InMobi, FairBid, Facebook, AppLovin (MAX) then AdColony for rewarded ads. The HTTP bidders are
 * answered by the local server one cent above the floor they send.
 */
/** Records the app's callbacks, with the price of the shown ad. */
internal class BidEvents : AdLoadCallback, AdCallback {
    /**
     * Callbacks are kept in arrival order, and the tests search and clear this list.
     */
    val log = ArrayList<String>()
    override fun onAdLoaded(type: AdType) { log.add("loaded $type") }
    override fun onAdFailedToLoad(type: AdType, error: String?) { log.add("failed $type") }
    /**
     * The network and price are logged together, so a test can check which bid won and at what
     * price.
     */
    override fun onShown(ad: AdStatusHandler) { log.add("shown ${ad.network} ${ad.cpm}") }
    override fun onShowFailed(message: String) { log.add("show failed $message") }
    override fun onClosed() { log.add("closed") }
}

@RunWith(RobolectricTestRunner::class)
class BiddingAuctionTest {

    @Test
    fun higherBidWinsIsShownAndLosersAreNotified() {
        LocalServer.start()
        // Targeting goes into the hand-built requests, which the server must still parse.
        CAS.targetingOptions.age = 30
        CAS.targetingOptions.gender = 2
        CAS.targetingOptions.location = Location("gps").apply { latitude = 50.0; longitude = 30.0 }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = BidEvents()
        val manager = CAS.buildManager()
            .withManagerId("bidding.test")
            .withAdTypes(AdType.Interstitial, AdType.Rewarded)
            .initialize(activity)
        manager.onAdLoadEvent.add(events)
        // The auction is only run once both ad types have loaded.
        assertTrue(idleUntil { "loaded Interstitial" in events.log && "loaded Rewarded" in events.log })

        // myTarget bids 0.01 over the floor 0, Vungle 0.02 over the raised floor: Vungle wins,
        // pays the second price and is shown; myTarget is told it was outbid (102).
        manager.showInterstitial(activity, events)
        assertTrue(idleUntil { "closed" in events.log })
        assertEquals("shown Vungle 0.02", events.log.first { it.startsWith("shown") })
        // The winner is notified at the second price, which is myTarget's 0.01.
        assertTrue("GET vg.vungle.com/win?price=0.01" in LocalServer.requests)
        // Loss notices are sent asynchronously, so the test waits for them.
        assertTrue(idleUntil { "GET ad.mail.ru/loss?reason=102" in LocalServer.requests })

        // InMobi and FairBid load at no price, Facebook sends no floor and bids 0.01, MAX loads at
        // 1.0, AdColony bids 1.01 and wins, paying the MAX price.
        events.log.clear()
        manager.showRewardedAd(activity, events)
        assertTrue(idleUntil { "closed" in events.log })
        assertEquals("shown AdColony 1.01", events.log.first { it.startsWith("shown") })
        // AdColony pays the runner-up price, MAX's 1.0, which shows in the query as 1.
        assertTrue("GET bid.adcolony.com/win?price=1" in LocalServer.requests)
        // Facebook's 0.01 bid loses to AdColony and gets the outbid reason 102.
        assertTrue(idleUntil { "GET an.facebook.com/loss?reason=102" in LocalServer.requests })
    }

    @Test
    fun bidWinnerIsReadyOnlyOnceTheFlooredWaterfallEnds() {
        LocalServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = BidEvents()
        val manager = CAS.buildManager()
            .withManagerId("bidding.rules")
            .withAdTypes(AdType.Interstitial)
            .initialize(activity)
        manager.onAdLoadEvent.add(events)
        // The main looper runs one task at a time until MAX's bid (1.0) wins. The waterfall
        // floored at that price needs the main looper for AdMob's ad, so it is still running.
        val looper = shadowOf(Looper.getMainLooper())
        // The lookup is repeated on each use, since the mediation and its bidding manager may not
        // exist yet.
        val bidding = { (manager as MediationManagerImpl).getMediation(AdType.Interstitial)?.biddingManager }
        var steps = 0
        // Tasks are stepped one at a time so the loop stops as soon as a winner exists, before the
        // waterfall can finish. The sleep gives background threads time to answer. It gives up
        // after 200 steps.
        while (bidding()?.winner == null) {
            assertTrue(++steps < 200)
            looper.runOneTask()
            Thread.sleep(10)
        }
        // The winner's ad is already cached, yet the manager does not report it ready.
        assertTrue(bidding()!!.winner!!.isAdCached)
        // The waterfall floored at the bid's price still runs: the bid is not ready to show.
        assertFalse(manager.isAdReady(AdType.Interstitial))
        assertTrue(idleUntil { "loaded Interstitial" in events.log })
        assertTrue(manager.isAdReady(AdType.Interstitial))
        manager.showInterstitial(activity, events)
        assertTrue(idleUntil { "closed" in events.log })
        // AdMob's waterfall ad at 2.0 beats the MAX bid of 1.0 that set its floor.
        assertEquals("shown AdMob 2.0", events.log.first { it.startsWith("shown") })
    }
}
