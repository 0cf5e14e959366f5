package com.cleversolutions.internal

import android.app.Activity
import android.net.ConnectivityManager
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * Without a network the settings request waits, and runs once the network is back.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineSettingsTest {

    @Test
    fun settingsRequestWaitsForTheNetwork() {
        LocalServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // With no active network the settings request is held back.
        connectivity.setActiveNetworkInfo(null)
        val results = ArrayList<Boolean>()
        CAS.buildManager().withManagerId("server.test").withAdTypes(AdType.Interstitial)
            .withInitListener { success, _ -> results.add(success) }
            .initialize(activity)
        // Even offline, the listener reports, with a failure.
        assertTrue(idleUntil { results.isNotEmpty() })
        // The loopers run 3 s more, so a second report or a request sent while offline would show
        // up here.
        idleUntil(3_000) { false }
        assertEquals(listOf(false), results)
        // The bare "bundle=server.test" also matches a request with more parameters after it.
        assertFalse(LocalServer.requests.any { "bundle=server.test" in it })

        // The return of the network is simulated by calling every registered callback.
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        // The request's retry (IO thread) and the manager's settings timeout both run once the
        // network is back, and either may report the initialisation first.
        assertTrue(idleUntil {
            // By now results holds the earlier false as well, so this checks for a true, not for
            // equality.
            true in results && LocalServer.requests.any { "bundle=server.test" in it }
        })
    }
}
