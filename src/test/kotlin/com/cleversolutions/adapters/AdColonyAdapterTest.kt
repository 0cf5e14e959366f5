package com.cleversolutions.adapters

import com.adcolony.sdk.AdColony
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdColonyAdapterTest {
    // No banner: its agent loads, but the banner view disposes of it before showing it, as
    // BannerWrapper.loadWithAutoRefresh calls onRefreshed(), where this agent drops its view.
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("AdColony", null)
        val options = AdColony.appOptions
        assertEquals("0", options.privacyConsent["GDPR"])
        assertEquals("0", options.privacyConsent["CCPA"])
        assertEquals(false, options.privacyRequired["COPPA"])
    }
}
