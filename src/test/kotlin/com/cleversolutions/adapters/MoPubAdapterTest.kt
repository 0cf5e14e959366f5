package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoPubAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("MoPub", com.mopub.mobileads.MoPubView::class.java)
}
