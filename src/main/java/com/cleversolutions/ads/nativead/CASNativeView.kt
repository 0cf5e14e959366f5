/*
 * A frame layout holding optional references to the child views of a native ad layout, which the
 * host assigns. renderAd passes this view, the ad content and the size to
 * MediationUtils.renderNativeAd. getClickableViews reports which of the assigned views are
 * clickable. Once attached, the view schedules itself to become selected.
 */
package com.cleversolutions.ads.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.MediationUtils

@Suppress("unused")
class CASNativeView(context: Context) : FrameLayout(context) {

    var mainView: ViewGroup? = null

    var headlineView: TextView? = null

    var iconView: ImageView? = null

    var callToActionView: TextView? = null

    var bodyView: TextView? = null

    var mediaView: View? = null

    var advertiserView: TextView? = null

    var storeView: TextView? = null

    var priceView: TextView? = null

    var starRatingView: View? = null

    var reviewCountView: TextView? = null

    var adChoicesView: View? = null

    var adLabelView: TextView? = null

    fun renderAd(ad: NativeAdContent, size: AdSize) {
        MediationUtils.renderNativeAd(this, ad, size)
    }

    /**
     * Only the headline, advertiser, body, icon and call-to-action views are candidates, in that
     * order; unassigned ones are dropped, so the list holds zero to five views.
     */
    fun getClickableViews(): ArrayList<View> =
        arrayOf(
            headlineView,
            advertiserView,
            bodyView,
            iconView,
            callToActionView
        ).filterNotNullTo(ArrayList<View>(5))

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Select the view after a 2 second delay
        CASHandler.main(2000L) {
            // Selecting a ViewGroup also dispatches the selected state to its children.
            isSelected = true
        }
    }
}
