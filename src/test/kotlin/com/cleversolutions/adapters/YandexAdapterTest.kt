package com.cleversolutions.adapters

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YandexAdapterTest {
    @Test
    fun loadsAndShowsEachFormat() = assertNetworkShowsAds("Yandex", null)
}
