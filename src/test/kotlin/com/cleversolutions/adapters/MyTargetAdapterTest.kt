package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyTargetAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("myTarget", com.my.target.ads.MyTargetView::class.java)
}
