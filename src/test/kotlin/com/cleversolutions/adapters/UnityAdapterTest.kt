package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("Unity", com.unity3d.services.banners.BannerView::class.java)
}
