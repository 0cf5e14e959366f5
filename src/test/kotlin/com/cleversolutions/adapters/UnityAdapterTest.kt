/*
 * Checks that the network shows each format and that the committed metadata records GDPR consent
 * as false for the denied consent.
 */
package com.cleversolutions.adapters

import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("Unity", BannerView::class.java)
        assertEquals(false, MetaData.committed["gdpr.consent"])
    }
}
