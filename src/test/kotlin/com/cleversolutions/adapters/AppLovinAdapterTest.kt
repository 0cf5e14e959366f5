package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLovinAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("AppLovin", com.applovin.adview.AppLovinAdView::class.java)
}
