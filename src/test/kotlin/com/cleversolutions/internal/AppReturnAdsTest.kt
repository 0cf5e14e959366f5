/*
 * Checks that an interstitial is shown when the activity goes to the background and comes back.
 * This happens only while return ads are enabled and not skipped, and not again within a minute of
 * the last interstitial. The manager loads interstitials from the one unblocked network. The test
 * counts loads through onAdLoadEvent and waits for the first before any return.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * An interstitial shown when the app returns to the foreground.
 */
@RunWith(RobolectricTestRunner::class)
class AppReturnAdsTest {

    @Test
    fun returnAdShownUnlessSkippedOrDisabled() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val others = listOf("AppLovin", "IronSource", "AdColony", "Unity", "Vungle", "MoPub",
            "Facebook", "Yandex", "InMobi", "FairBid", "SuperAwesome", "myTarget")
        var loaded = 0
        val manager = CAS.buildManager().withTestAdMode(true)
            .withMediationExtras("demoMediation", "1")
            .withMediationExtras("blockNets", others.joinToString(" "))
            .withAdTypes(AdType.Interstitial)
            .initialize(activity)
        manager.lastPageAdContent = null
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { loaded++ }
            override fun onAdFailedToLoad(type: AdType, error: String?) {}
        })
        assertTrue(idleUntil { loaded > 0 })
        val shown = ArrayList<String>()
        val callback = object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { shown.add(ad.network) }
        }
        // Pauses and stops the activity, lets 3 s pass, then restarts and resumes it and lets 2 s
        // pass. The conditions never hold, so each idleUntil only passes time.
        fun leaveAndReturn() {
            controller.pause().stop()
            idleUntil(3_000) { false }
            controller.restart().resume()
            idleUntil(2_000) { false }
        }

        manager.enableAppReturnAds(callback)
        // Disabling right after enabling must drop the callback, so this return shows nothing.
        manager.disableAppReturnAds()
        leaveAndReturn()
        assertEquals(emptyList<String>(), shown)

        manager.enableAppReturnAds(callback)
        // The skip covers only the next return, and the one after it shows the ad.
        manager.skipNextAppReturnAds()
        leaveAndReturn()
        assertEquals(emptyList<String>(), shown)

        leaveAndReturn()
        assertEquals(listOf("AdMob"), shown)

        // Not again within a minute of the last interstitial, though the next one is loaded.
        assertTrue(idleUntil { loaded >= 2 })
        leaveAndReturn()
        assertEquals(listOf("AdMob"), shown)
    }
}
