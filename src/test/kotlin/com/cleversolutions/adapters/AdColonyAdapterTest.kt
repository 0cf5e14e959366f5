package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdColonyAdapterTest {
    // The banner agent loads, but the banner view disposes of it before showing it:
    // BannerWrapper.loadWithAutoRefresh calls onRefreshed(), where this agent drops its view.
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("AdColony", null)
}
