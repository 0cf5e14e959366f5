/*
 * Checks how CASNativeView copies the assets of a MediationNativeAdContent into the views assigned
 * to it, sizes itself to the given AdSize and hands itself to the content for tracking. It also
 * checks how CASStarRatingView paints its stars. Content returns a given media view and records
 * the view it is asked to track. The star test renders into a bitmap with native graphics and
 * reads single pixels, so it depends on the exact star geometry.
 */
package com.cleversolutions.ads.nativead

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationNativeAdContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * createMediaContentView returns the media view passed in, so the test can look for that very
     * instance inside the media container.
     */
    private class Content(private val media: View?) : MediationNativeAdContent() {
        var tracked: CASNativeView? = null
        override fun createMediaContentView(context: Context): View? = media
        override fun trackView(view: CASNativeView) {
            tracked = view
        }
    }

    @Test
    fun renderAdFillsViewsAndTracks() {
        val view = CASNativeView(activity).apply {
            headlineView = TextView(activity)
            bodyView = TextView(activity)
            callToActionView = TextView(activity)
            advertiserView = TextView(activity)
            adLabelView = TextView(activity)
            iconView = ImageView(activity)
            starRatingView = CASStarRatingView(activity)
            mediaView = FrameLayout(activity)
            adChoicesView = FrameLayout(activity)
        }
        val media = View(activity)
        val choices = View(activity)
        val ad = Content(media).apply {
            headline = "Headline"
            body = "Body"
            callToAction = "Install"
            icon = ColorDrawable(0)
            starRating = 4.2
            adChoicesContent = choices
        }
        view.renderAd(ad, AdSize.BANNER)

        assertEquals("Headline", view.headlineView!!.text.toString())
        assertEquals("Body", view.bodyView!!.text.toString())
        assertEquals("Install", view.callToActionView!!.text.toString())
        // adLabel is never set on this content, yet the label reads "Ad", so the content is
        // expected to start with that text.
        assertEquals("Ad", view.adLabelView!!.text.toString())
        // No advertiser was set, so the advertiser view is hidden rather than left empty.
        assertEquals(View.GONE, view.advertiserView!!.visibility)
        assertSame(ad.icon, view.iconView!!.drawable)
        // A rating of 4.2 is expected to be shown as 4.5.
        assertEquals(4.5, (view.starRatingView as CASStarRatingView).rating!!, 0.0)
        assertSame(media, (view.mediaView as FrameLayout).getChildAt(0))
        assertSame(choices, (view.adChoicesView as FrameLayout).getChildAt(0))
        // Under density 1, BANNER's 320x50 dp gives layout params of 320x50 px.
        assertEquals(320, view.layoutParams.width)
        assertEquals(50, view.layoutParams.height)
        assertSame(view, ad.tracked)

        // A second ad without these assets hides the views and empties the containers.
        val empty = Content(null).apply { adLabel = null }
        view.renderAd(empty, AdSize.MEDIUM_RECTANGLE)
        // The second render must clear every asset left from the first, and the content must still
        // be tracked.
        for (child in listOf(view.headlineView, view.bodyView, view.adLabelView, view.iconView, view.starRatingView))
            assertEquals(View.GONE, child!!.visibility)
        assertEquals(0, (view.mediaView as FrameLayout).childCount)
        assertEquals(0, (view.adChoicesView as FrameLayout).childCount)
        assertEquals(250, view.layoutParams.height)
        assertSame(view, empty.tracked)
    }

    @Test
    fun starsFillUpToTheRating() {
        // At density 1 each star is 20 px with 2 px gaps; star n spans 16 + 22n .. 36 + 22n.
        val stars = CASStarRatingView(activity)
        stars.setPadding(16, 16, 0, 0)
        stars.rating = 3.5
        stars.measure(View.MeasureSpec.makeMeasureSpec(124, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(36, View.MeasureSpec.EXACTLY))
        stars.layout(0, 0, 124, 36)

        fun draw(): Bitmap = Bitmap.createBitmap(124, 36, Bitmap.Config.ARGB_8888).also { stars.draw(Canvas(it)) }
        // Is the interior 3 px left and right of the middle of star n filled?
        fun filled(bitmap: Bitmap, star: Int) = listOf(-3, 3).map { bitmap.getPixel(26 + 22 * star + it, 26) == 0xFF4285F4.toInt() }

        val half = draw()
        assertEquals(listOf(true, true), filled(half, 2))
        // At 3.5, stars 0 to 2 are full, star 3 is filled only on its left half and star 4 is
        // empty.
        assertEquals(listOf(true, false), filled(half, 3))
        assertEquals(listOf(false, false), filled(half, 4))
        // Nothing is drawn into the top padding.
        for (y in 0 until 10) for (x in 0 until 124) assertEquals(0, half.getPixel(x, y))

        stars.rating = 5.0
        assertEquals(listOf(true, true), filled(draw(), 4))
        // At 5.0 the last star is full, and at 0.0 both the first and the last stars are empty.
        stars.rating = 0.0
        val none = draw()
        assertEquals(listOf(false, false), filled(none, 0))
        assertEquals(listOf(false, false), filled(none, 4))
    }
}
