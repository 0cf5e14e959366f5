/*
 * Runs in demo mode with Vungle and MoPub blocked. It checks which networks become active and in
 * what order, and checks the "Create [" log lines for networks that were not created. Blocked
 * networks cite the black list and the others a missing SDK.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NetworkSelectionTest {
    @Test
    fun blockedNetworksAndNetworksWithoutSdkAreNotCreated() {
        CAS.settings.debugMode = true
        var initialised = false
        CAS.buildManager().withManagerId("demo").withTestAdMode(true)
            .withMediationExtras("demoMediation", "1")
            .withMediationExtras("blockNets", "Vungle MoPub")
            .withInitListener { _, _ -> initialised = true }
            .initialize(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Waits for the init listener whatever its success flag, and the result of the wait is not
        // asserted.
        idleUntil { initialised }
        assertEquals(
            listOf("AdMob", "Unity", "AppLovin", "SuperAwesome", "AdColony", "Facebook", "InMobi",
                "myTarget", "IronSource", "Yandex", "FairBid"),
            AdNetwork.getActiveNetworks()
        )
        // Names without a stand-in SDK are reported as such, not looked up as adapters
        val reports = ShadowLog.getLogsForTag("CAS").map { it.msg }.filter { it.startsWith("Create [") }
        // Each expected text becomes a line such as "Create [Vungle]: Network in black list", and
        // the order must match the log as well.
        assertEquals(
            listOf("Vungle: Network in black list", "Kidoz: SDK Not Found", "StartApp: SDK Not Found",
                "PSVTarget: SDK Not Found", "MoPub: Network in black list", "Mintegral: SDK Not Found",
                "Pangle: SDK Not Found").map { "Create [" + it.replace(": ", "]: ") },
            reports
        )
    }
}
