/*
 * Checks that the network shows each format and that the banner's custom params and the global
 * privacy settings follow demoManagerFor, apart from GDPR consent set by the extras.
 */
package com.cleversolutions.adapters

import com.my.target.ads.MyTargetView
import com.my.target.common.MyTargetPrivacy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyTargetAdapterTest {
    @Test
    fun loadsAndShowsEachFormatForTheUser() {
        // The app's own GDPR key for myTarget wins over the denied consent in the settings.
        val extras = mapOf("MT_gdpr" to "1")
        // The returned view is the network's own banner view; the cast fails the test otherwise.
        val banner = assertNetworkShowsAds("myTarget", MyTargetView::class.java, extras) as MyTargetView
        assertEquals(25, banner.customParams.age)
        assertEquals(2, banner.customParams.gender)
        assertEquals(true, MyTargetPrivacy.userConsent)
        assertEquals(false, MyTargetPrivacy.ccpaUserConsent)
        assertEquals(false, MyTargetPrivacy.userAgeRestricted)
    }
}
