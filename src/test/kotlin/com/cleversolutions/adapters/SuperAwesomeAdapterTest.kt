/*
 * Checks only that the network loads and shows each format; no privacy settings are checked.
 */
package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.superawesome.sdk.publisher.SABannerAd

@RunWith(RobolectricTestRunner::class)
class SuperAwesomeAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() {
        assertNetworkShowsAds("SuperAwesome", SABannerAd::class.java)
    }
}
