package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.idleUntil
import com.cleversolutions.internal.mediation.AdapterRegistry
import com.google.firebase.analytics.FirebaseAnalytics
import localserver.LocalServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Cached settings with collectANR = 1 and analytics on: the ANR watchdog and the Firebase handler.
 */
@RunWith(RobolectricTestRunner::class)
class WatchdogAnalyticsTest {

    @Test
    fun anrReportAndAnalyticsEvents() {
        LocalServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val suffix = SettingsLoader.buildPrefSuffix("anr.test")
        // collectANR = 1 turns the watchdog on. The InMobi entry only gives the interstitial order
        // a provider.
        File(activity.cacheDir, "CASdata$suffix").writeText("{\"collectANR\":1,\"providers\":[{\"net\":" +
                "\"InMobi\",\"lvl\":0,\"settings\":\"{\\\"inter_PlacementID\\\":-1}\"}],\"Interstitial\":[0]}")
        SettingsLoader.getPreferencesFor(activity).edit()
            .putString("adsremotelasttime$suffix", "0").commit()
        CAS.settings.analyticsCollectionEnabled = true
        CAS.buildManager().withManagerId("anr.test").withAdTypes(AdType.Interstitial)
            .initialize(activity)
        // When collectANR is on, the watchdog is installed as the registry's log listener.
        assertTrue(AdapterRegistry.logListener is ANRWatchdog)

        // The stale cache asks the server, which has no settings for this app.
        fun events() = FirebaseAnalytics.getInstance(activity).loggedEvents
        // The 404 reaches the analytics handler as a logged event with the response in "msg".
        assertTrue(idleUntil(20_000) { events().any { it.second.getString("msg") == "Response: 404" } })
        // A main thread that answers in time gives no report; one that hangs gives one.
        idleUntil(7_000) { false }
        assertEquals(0, LocalServer.reports.size)
        // Sleeping blocks the main thread without running its looper for 11 s, and the watchdog
        // reports that as a hang.
        Thread.sleep(11_000)
        assertTrue(idleUntil(5_000) { LocalServer.reports.isNotEmpty() })
        val report = JSONObject(LocalServer.reports[0])
        // The report lists the main thread first.
        assertEquals("main", report.getJSONArray("threads").getJSONObject(0).getString("name"))
        assertTrue(report.getJSONArray("log").length() > 0)
    }
}
