/*
 * Checks three parts of integration support: the content provider that gives ServiceContext its
 * context, the log written by CAS.validateIntegration, and the version and network registry
 * queries. A local server answers requests while the check runs. The check writes its results
 * under one log tag, which the test reads through ShadowLog.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.provider.Settings
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import com.velvovik.internal.services.CASInitProvider
import localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The init provider, the integration check and the network queries.
 */
@RunWith(RobolectricTestRunner::class)
class IntegrationTest {

    @Test
    fun providerAttachesThenIntegrationIsValidated() {
        Robolectric.setupContentProvider(CASInitProvider::class.java)
        assertTrue(idleUntil { ServiceContext.contextOrNull != null })

        LocalServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "device")
        CAS.validateIntegration(activity)
        val tag = "CASIntegrationHelper"
        fun messages() = ShadowLog.getLogsForTag(tag).map { it.msg }
        // Waits for the line of one network before reading the log, which must then already hold
        // each line checked below.
        assertTrue(idleUntil { messages().any { "[ Pangle ]" in it } })
        val log = messages()
        assertTrue("Core version: 2.5.1" in log)
        assertTrue(log.any { it.startsWith("To get test ads on this device, set \"") })
        assertTrue(">> android.permission.INTERNET - VERIFIED" in log)
        assertTrue(log.any { it.startsWith(">> [ AdMob ]: ") && it.endsWith("- VERIFIED") })
        assertTrue(">> [ Kidoz ] - SDK MISSING" in log)
        // The check is also expected to send a request, which the local server records.
        assertTrue(idleUntil { LocalServer.requests.any { it.startsWith("GET api.github.com/") } })
    }

    @Test
    fun versionsCompareByNumber() {
        // Components compare as numbers, so 10 is greater than 5 even though "10" sorts before "5"
        // as text.
        assertTrue(isNewerVersion("2.10.0", "2.5.1"))
        assertFalse(isNewerVersion("2.5.1", "2.10.0"))
        assertFalse(isNewerVersion("2.5", "2.5.0"))
        assertTrue(isNewerVersion("6.10.1.1", "6.10.1"))
    }

    @Test
    fun networkQueriesFollowTheRegistry() {
        val names = AdNetwork.values()
        val pattern = AdNetwork.getActiveNetworkPattern()
        assertEquals(names.size, pattern.length)
        val active = AdNetwork.getActiveNetworks()
        // The pattern holds one character per AdNetwork value in enum order, and a '1' marks that
        // network as active.
        assertEquals(names.filterIndexed { i, _ -> pattern[i] == '1' }, active)
        assertTrue(AdNetwork.isActiveNetwork("AdMob"))
        assertFalse(AdNetwork.isActiveNetwork("Kidoz"))
        assertNotNull(com.cleversolutions.internal.mediation.AdapterRegistry.findAdapter("Yandex"))
    }
}
