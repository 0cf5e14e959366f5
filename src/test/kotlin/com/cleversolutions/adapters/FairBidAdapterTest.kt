/*
 * Checks that the network shows each format and that its user info carries no GDPR consent, the
 * expected US privacy string, a female gender and the app's own Location object.
 */
package com.cleversolutions.adapters

import com.fyber.fairbid.ads.banner.BannerAdView
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("FairBid", BannerAdView::class.java)
        assertEquals(false, UserInfo.gdprConsent)
        assertEquals("1NYN", UserInfo.iabUsPrivacyString)
        assertEquals(Gender.FEMALE, UserInfo.gender)
        assertSame(userLocation, UserInfo.location)
    }
}
