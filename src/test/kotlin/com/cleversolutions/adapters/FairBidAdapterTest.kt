package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FairBidAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("FairBid", com.fyber.fairbid.ads.banner.BannerAdView::class.java)
}
