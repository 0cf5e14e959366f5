package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuperAwesomeAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("SuperAwesome", tv.superawesome.sdk.publisher.SABannerAd::class.java)
}
