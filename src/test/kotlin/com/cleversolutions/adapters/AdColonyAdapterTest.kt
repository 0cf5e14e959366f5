/*
 * Checks that the network loads and shows each format, and that its app options carry the denied
 * consent, the sale opt-out and no child restriction set up by demoManagerFor.
 */
package com.cleversolutions.adapters

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdColonyAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("AdColony", AdColonyAdView::class.java)
        val options = AdColony.appOptions
        assertEquals("0", options.privacyConsent["GDPR"])
        assertEquals("0", options.privacyConsent["CCPA"])
        assertEquals(false, options.privacyRequired["COPPA"])
    }
}
