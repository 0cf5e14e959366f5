/*
 * Checks that an app-open ad fails to load when the AdMob network is blocked in the manager, and
 * that a second load fails with the same code.
 */
package com.cleversolutions.ads

import android.app.Activity
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CASAppOpenNoAdMobTest {

    @Test
    fun loadFailsWithoutAdMobAdapter() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The manager shares the id the app-open ad is created with.
        CAS.buildManager().withManagerId("demo").withTestAdMode(true)
            .withMediationExtras("blockNets", AdNetwork.ADMOB)
            .initialize(activity)
        val appOpen = CASAppOpen.create("demo")
        val events = CASAppOpenTest.Events()
        appOpen.loadAd(activity, false, events)
        // Waits for the first result before the second load.
        assertTrue(idleUntil { events.log.isNotEmpty() })
        appOpen.loadAd(activity, false, events)
        assertTrue(idleUntil { events.log.size == 2 })
        assertEquals(listOf("failed 31", "failed 31"), events.log)
    }
}
