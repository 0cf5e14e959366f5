/*
 * Checks that the network loads and shows the full-screen formats, with no banner check, and that
 * consent, sale opt-out, child flag, age and gender reach its SDK.
 */
package com.cleversolutions.adapters

import com.ironsource.mediationsdk.IronSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IronSourceAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("IronSource", null)
        assertEquals(false, IronSource.consent)
        assertEquals("true", IronSource.metaData["do_not_sell"])
        assertEquals("false", IronSource.metaData["is_child_directed"])
        assertEquals(25, IronSource.segment.age)
        assertEquals("female", IronSource.segment.gender)
    }
}
