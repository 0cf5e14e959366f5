/*
 * Holds optional references to the subviews of a native ad layout; setNativeAd passes them,
 * together with the view itself, to NativeAdBinder to be filled in.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.MainThread
import com.velvovik.internal.NativeAdBinder
import com.velvovik.internal.impl.NativeAdViewBase

class CASNativeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : NativeAdViewBase(context, attrs, defStyleAttr, defStyleRes) {

    var headlineView: TextView? = null
    var iconView: ImageView? = null
    var bodyView: TextView? = null
    var mediaView: CASMediaView? = null
    var callToActionView: TextView? = null
    var adChoicesView: CASChoicesView? = null
    var priceView: TextView? = null
    var starRatingView: View? = null
    var storeView: TextView? = null
    var reviewCountView: TextView? = null
    var advertiserView: TextView? = null
    var adLabelView: TextView? = null

    @MainThread
    fun setNativeAd(ad: NativeAdContent?) {
        NativeAdBinder.bind(this, ad)
    }

    /**
     * Builds a new list on each read from the headline, advertiser, body, icon and call-to-action
     * views in that order, skipping nulls; the media, choices, price, rating, store, review count
     * and label views are never included.
     */
    val clickableViews: ArrayList<View>
        get() {
            return arrayOf(
                headlineView,
                advertiserView,
                bodyView,
                iconView,
                callToActionView
            ).filterNotNullTo(ArrayList(5))
        }
}
