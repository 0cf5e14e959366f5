package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdMobAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("AdMob", com.google.android.gms.ads.AdView::class.java)
}
