package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FacebookAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("Facebook", com.facebook.ads.AdView::class.java)
}
