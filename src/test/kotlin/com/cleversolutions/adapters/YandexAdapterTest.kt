/*
 * Checks that the network loads and shows the full-screen formats, with no banner check, and that
 * its last request carries the user's age and gender as strings and the app's Location object.
 */
package com.cleversolutions.adapters

import com.yandex.mobile.ads.common.AdRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YandexAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        assertNetworkShowsAds("Yandex", null)
        val request = AdRequest.lastBuilt
        assertEquals("25", request.age)
        assertEquals("female", request.gender)
        assertSame(userLocation, request.location)
    }
}
