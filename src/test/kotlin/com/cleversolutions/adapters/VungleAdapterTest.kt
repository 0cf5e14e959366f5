package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("Vungle", com.vungle.warren.VungleBanner::class.java)
}
