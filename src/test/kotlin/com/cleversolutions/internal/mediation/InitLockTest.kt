/*
 * Runs in demo mode with every network but AdMob and IronSource blocked and the waterfall
 * reversed. It checks that IronSource's initialisation waits while AdMob holds a lock, then runs
 * exactly once and loads an interstitial. Progress is read from the log lines under the CAS tag.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InitLockTest {
    /**
     * Counts CAS log lines that start with the given text, where a tab separates the step from the
     * bracketed network.
     */
    private fun logCount(text: String) = ShadowLog.getLogsForTag("CAS").count { it.msg.startsWith(text) }

    @Test
    fun ironSourceInitialisesOnceAdMobReleasesItsLock() {
        CAS.settings.debugMode = true
        // IronSource first in the waterfall, AdMob initialising early and locking IronSource
        val manager = CAS.buildManager().withManagerId("demo").withTestAdMode(true)
            .withMediationExtras("demoMediation", "1").withMediationExtras("reverseMediation", "1")
            .withMediationExtras("blockNets", AdNetwork.values().filter { it != "AdMob" && it != "IronSource" }.joinToString(" "))
            .initialize(Robolectric.buildActivity(Activity::class.java).setup().get())
        // AdMob's SDK reports on the main looper, which has not run yet: the lock holds meanwhile.
        val deadline = System.currentTimeMillis() + 10_000
        // Only sleeps and never runs the main looper, so AdMob cannot report and the lock is still
        // held at the check below.
        while (logCount("Delayed init\t[IronSource] cause Locked") == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        assertTrue("IronSource waits for AdMob", "IronSource" in AdapterRegistry.lockedNetworks)
        // The main looper still does not run, so the other ad type's request meets the lock too.
        // The single "Begin init" count at the end shows that this request did not start a second
        // initialisation.
        Thread.sleep(500) // the other ad type asks for IronSource too
        val loaded = { manager.getMediationStatus(AdType.Interstitial).any { it.network == "IronSource" && it.isAdCached } }
        idleUntil(20_000, condition = loaded)
        assertTrue("IronSource initialises and loads", loaded())
        assertTrue(AdapterRegistry.lockedNetworks.isEmpty())
        assertEquals(1, logCount("Begin init\t[IronSource]"))
    }
}
