/*
 * Checks where a manager's settings come from. A cache file with a recent save time is used
 * without a request. An older one is used and also refreshed from the local server. An id without
 * a cache takes the app's raw resource and still sends a request. The cache file and save time are
 * written under the suffix SettingsLoader builds from the manager id.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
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
import java.io.File

/**
 * Settings from the cache file, fresh or stale, and from the app's raw resource.
 */
@RunWith(RobolectricTestRunner::class)
class LocalSettingsTest {

    /**
     * Holds one AdMob provider labelled c, listed as the interstitial waterfall, so a manager
     * built from it has the single identifier AdMob_c.
     */
    private val cached = "{\"providers\":[{\"net\":\"AdMob\",\"label\":\"c\",\"lvl\":0," +
            "\"settings\":\"{\\\"inter_AdUnit\\\":\\\"cached-unit\\\"}\"}],\"Interstitial\":[0]}"

    private fun build(activity: Activity, id: String): MediationManager {
        var done = false
        val manager = CAS.buildManager().withManagerId(id).withAdTypes(AdType.Interstitial)
            .withInitListener { _, _ -> done = true }.initialize(activity)
        assertTrue(idleUntil(20_000) { done })
        return manager
    }

    /**
     * True when the local server received a request carrying this id as its bundle parameter.
     */
    private fun requested(id: String) = LocalServer.requests.any { "bundle=$id&" in it }

    @Test
    fun cacheAndRawResource() {
        LocalServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val prefs = SettingsLoader.getPreferencesFor(activity)
        // 61 minutes before now, just over an hour.
        val hourAgo = System.currentTimeMillis() - 61 * 60_000L
        for ((id, time) in listOf("cache.fresh" to System.currentTimeMillis(), "cache.stale" to hourAgo)) {
            val suffix = SettingsLoader.buildPrefSuffix(id)
            File(activity.cacheDir, "CASdata$suffix").writeText(cached)
            prefs.edit().putString("adsremotelasttime$suffix", time.toString()).commit()
        }

        val fresh = build(activity, "cache.fresh")
        assertEquals(listOf("AdMob_c"), fresh.getMediationOrder(AdType.Interstitial).map { it.identifier })
        assertFalse("a fresh cache needs no request", requested("cache.fresh"))

        val stale = build(activity, "cache.stale")
        assertTrue("a stale cache is updated", requested("cache.stale"))
        assertEquals(listOf("AdMob_c"), stale.getMediationOrder(AdType.Interstitial).map { it.identifier })

        val raw = build(activity, "raw.demo")
        assertEquals(listOf("Vungle_raw"), raw.getMediationOrder(AdType.Interstitial).map { it.identifier })
        assertTrue("raw settings are never up to date", requested("raw.demo"))
        // The interval is expected to be 5 once the raw settings are loaded.
        assertEquals(5, CAS.settings.interstitialInterval)
    }
}
