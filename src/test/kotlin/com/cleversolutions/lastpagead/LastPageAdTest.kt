/*
 * Shows the house ad in test mode. Once an interstitial loads, the show opens a dialog that holds
 * a LastPageView. A click on that view must start a view intent for the content's destination URL,
 * and dismissing the dialog must give the close callback. A banner view on the same manager must
 * then come to hold a LastPageView too, and the find extension searches the view trees in both
 * checks.
 */
package com.cleversolutions.lastpagead

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Demo mode without networks: the house ad stands in for interstitials and banners.
 */
@RunWith(RobolectricTestRunner::class)
class LastPageAdTest {

    /**
     * Searches depth-first and gives the view itself if it matches, else the first match among its
     * children in order, else null.
     */
    private fun View.find(type: Class<*>): View? = when {
        type.isInstance(this) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    @Test
    fun houseAdShownWithoutFill() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val log = ArrayList<String>()
        // There is no withAdTypes call here, yet an interstitial loads, so the builder's default
        // ad types include interstitials.
        val manager = CAS.buildManager().withTestAdMode(true).initialize(activity)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) { log.add("loaded $type") }
            override fun onAdFailedToLoad(type: AdType, error: String?) { log.add("failed $type") }
        })
        assertTrue(idleUntil { "loaded Interstitial" in log })
        assertTrue(manager.isAdReady(AdType.Interstitial))

        // Only three callbacks are overridden, and AdCallback's other methods keep their default
        // bodies.
        manager.showInterstitial(activity, object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { log.add("shown ${ad.network}") }
            override fun onClicked() { log.add("clicked") }
            override fun onClosed() { log.add("closed") }
        })
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog()
        // The !! operators make the test fail at once if the dialog has no window or holds no
        // LastPageView.
        val page = dialog.window!!.decorView.find(LastPageView::class.java)!!
        page.performClick()
        // Robolectric records the started intent instead of launching an activity, so the test can
        // read it back here.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(manager.lastPageAdContent!!.destinationURL, opened.dataString)
        dialog.dismiss()
        assertTrue(idleUntil { "closed" in log })
        // Load events are filtered out, so only the order of show, click and close counts.
        assertEquals(listOf("shown LastPage", "clicked", "closed"),
            log.filter { it.startsWith("shown") || it == "clicked" || it == "closed" })

        // The banner shares the test's manager, and it is sized and attached to the activity
        // before the wait.
        val banner = CASBannerView(activity, manager)
        banner.size = AdSize.BANNER
        activity.setContentView(banner)
        assertTrue(idleUntil { banner.find(LastPageView::class.java) != null })
    }
}
