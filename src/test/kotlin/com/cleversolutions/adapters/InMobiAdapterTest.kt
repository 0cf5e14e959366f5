/*
 * Checks that the network shows each format and that the SDK got the user's age, gender and
 * Location object, with GDPR consent flagged as not available.
 */
package com.cleversolutions.adapters

import com.inmobi.ads.InMobiBanner
import com.inmobi.sdk.InMobiSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InMobiAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("InMobi", InMobiBanner::class.java)
        assertEquals(25, InMobiSdk.age)
        assertEquals(InMobiSdk.Gender.FEMALE, InMobiSdk.gender)
        assertSame(userLocation, InMobiSdk.location)
        assertEquals(false, InMobiSdk.consent.getBoolean("gdpr_consent_available"))
    }
}
