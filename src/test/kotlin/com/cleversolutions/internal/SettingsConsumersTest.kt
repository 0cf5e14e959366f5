/*
 * Checks that values set on the shared CAS.settings reach the mobile ads library and
 * AdapterRegistry, and that the loading mode decides SettingsLoader.timeout. The test devices are
 * set before the manager starts and read back after the first interstitial loads. The other
 * settings are checked right after they are set.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The shared settings reach the engine and the network SDKs.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsConsumersTest {

    @Test
    fun settingsReachNetworksAndEngine() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        CAS.settings.testDeviceIDs = setOf("device-1")
        val others = listOf("AppLovin", "IronSource", "AdColony", "Unity", "Vungle", "MoPub",
            "Facebook", "Yandex", "InMobi", "FairBid", "SuperAwesome", "myTarget")
        var loaded = false
        val manager = CAS.buildManager().withTestAdMode(true)
            .withMediationExtras("demoMediation", "1")
            .withMediationExtras("blockNets", others.joinToString(" "))
            .withAdTypes(AdType.Interstitial)
            .initialize(activity)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { loaded = true }
            override fun onAdFailedToLoad(type: AdType, error: String?) {}
        })
        assertTrue(idleUntil { loaded })
        assertEquals(listOf("device-1"), MobileAds.getRequestConfiguration().testDeviceIds)
        CAS.settings.mutedAdSounds = true
        // Read back right after the assignment, with no idling in between.
        assertTrue(MobileAds.appMuted)
        CAS.settings.debugMode = true
        assertTrue(AdapterRegistry.isNativeDebugMode)

        // Loading modes 0 to 4 give timeouts of 20, 35, 50, 70 and 120 s. timeout is divided by
        // 1000 to compare in seconds.
        val timeouts = (0..4).map {
            CAS.settings.loadingMode = it
            SettingsLoader.timeout / 1000
        }
        assertEquals(listOf(20L, 35L, 50L, 70L, 120L), timeouts)
    }
}
