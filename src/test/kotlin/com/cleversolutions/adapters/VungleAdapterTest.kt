/*
 * Checks that the network shows each format and that both its CCPA and its consent status are
 * opted out, matching the sale opt-out and denied consent of demoManagerFor.
 */
package com.cleversolutions.adapters

import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("Vungle", VungleBanner::class.java)
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.ccpaStatus)
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.consentStatus)
    }
}
