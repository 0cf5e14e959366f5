/*
 * Checks that the network shows each format and that its data processing options hold exactly one
 * entry, compared by content.
 */
package com.cleversolutions.adapters

import com.facebook.ads.AdSettings
import com.facebook.ads.AdView
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FacebookAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("Facebook", AdView::class.java)
        assertArrayEquals(arrayOf("LDU"), AdSettings.dataProcessingOptions)
    }
}
