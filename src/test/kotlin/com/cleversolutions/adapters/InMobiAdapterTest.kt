package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InMobiAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("InMobi", com.inmobi.ads.InMobiBanner::class.java)
}
