/*
 * Checks that the network shows each format and that its privacy settings hold no consent, the
 * sale opt-out and no age restriction, as set in demoManagerFor.
 */
package com.cleversolutions.adapters

import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinPrivacySettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLovinAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("AppLovin", AppLovinAdView::class.java)
        assertEquals(false, AppLovinPrivacySettings.userConsent)
        assertEquals(true, AppLovinPrivacySettings.doNotSell)
        assertEquals(false, AppLovinPrivacySettings.ageRestrictedUser)
    }
}
