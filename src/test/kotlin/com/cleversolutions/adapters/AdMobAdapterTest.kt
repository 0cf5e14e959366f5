/*
 * Checks that the network shows each format and that its last request and its global request
 * configuration reflect the user built by demoManagerFor.
 */
package com.cleversolutions.adapters

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdMobAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("AdMob", AdView::class.java)
        val request = AdRequest.lastBuilt
        // The double bang fails the test when the request holds no extras for the adapter.
        val extras = request.networkExtras[AdMobAdapter::class.java]!!
        assertEquals("1", extras.getString("npa"))
        assertEquals(1, extras.getInt("rdp"))
        // The same Location object the app gave is passed on.
        assertSame(userLocation, request.location)
        val config = MobileAds.getRequestConfiguration()
        // The user is not tagged as a child, so both child tags are false.
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, config.tagForChildDirectedTreatment)
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE, config.tagForUnderAgeOfConsent)
    }
}
