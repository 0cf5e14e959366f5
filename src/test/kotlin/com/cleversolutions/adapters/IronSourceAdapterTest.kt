package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IronSourceAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("IronSource", null)
}
