/*
 * Checks that the network shows each format and that the last rewarded request carries the user's
 * age and gender as keywords and the app's own Location object.
 */
package com.cleversolutions.adapters

import com.mopub.mobileads.MoPubRewardedAds
import com.mopub.mobileads.MoPubView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoPubAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("MoPub", MoPubView::class.java)
        val rewarded = MoPubRewardedAds.lastRequestParameters
        assertEquals("gmext,m_age:25,m_gender:f", rewarded.userDataKeywords)
        assertSame(userLocation, rewarded.location)
    }
}
