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
        val banner = assertNetworkShowsAds("myTarget", MyTargetView::class.java) as MyTargetView
        assertEquals(25, banner.customParams.age)
        assertEquals(2, banner.customParams.gender)
        assertEquals(false, MyTargetPrivacy.userConsent)
        assertEquals(false, MyTargetPrivacy.ccpaUserConsent)
        assertEquals(false, MyTargetPrivacy.userAgeRestricted)
    }
}
