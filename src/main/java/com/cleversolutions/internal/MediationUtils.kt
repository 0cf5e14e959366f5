/*
 * Fills a CASNativeView's asset views from a NativeAdContent and hides each view whose asset is
 * absent. Text assets go through one helper that hides the view on null or empty text. The icon,
 * rating, media and AdChoices views each have their own rules. The view's layout size is then set
 * from the AdSize in pixels, and only content of the mediation subclass is told to track the view.
 */
package com.cleversolutions.internal

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationNativeAdContent
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.ads.nativead.CASStarRatingView
import com.cleversolutions.ads.nativead.NativeAdContent

internal object MediationUtils {

    /**
     * Fills the views that the app set in [view] from [ad]; a view whose asset is missing is
     * hidden. The media and AdChoices views take the content's own views, the native view takes
     * the [size], and the network then tracks the view.
     */
    fun renderNativeAd(view: CASNativeView, ad: NativeAdContent, size: AdSize) {
        view.headlineView.show(ad.headline)
        view.bodyView.show(ad.body)
        view.callToActionView.show(ad.callToAction)
        view.advertiserView.show(ad.advertiser)
        view.storeView.show(ad.store)
        view.priceView.show(ad.price)
        view.reviewCountView.show(ad.reviewCount)
        view.adLabelView.show(ad.adLabel)
        // A drawable icon wins over a URI; with neither, the icon view is hidden.
        view.iconView?.let { iconView ->
            val icon = ad.icon
            val uri = ad.iconUri
            when {
                icon != null -> iconView.setImageDrawable(icon)
                uri != null -> iconView.setImageURI(uri)
            }
            iconView.visibility = if (icon != null || uri != null) View.VISIBLE else View.GONE
        }
        view.starRatingView?.let { ratingView ->
            val rating = ad.starRating
            (ratingView as? CASStarRatingView)?.rating = rating
            // The rating is set only on a CASStarRatingView, but any rating view is hidden when
            // the rating is null.
            ratingView.visibility = if (rating != null) View.VISIBLE else View.GONE
        }
        (view.mediaView as? ViewGroup)?.let { container ->
            container.removeAllViews()
            // A view can have only one parent, so the content view is detached from any former
            // parent first, since addView would otherwise throw IllegalStateException.
            ad.createMediaContentView(view.context)?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                container.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
        }
        (view.adChoicesView as? ViewGroup)?.let { container ->
            container.removeAllViews()
            ad.adChoicesContent?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                container.addView(it)
            }
        }
        // Existing layout params are reused, but both sides are always overwritten: at density 2.0
        // a 300x250 size gives 300*2+0.5 = 600.5, so 600 by 500 pixels.
        val params = view.layoutParams
            ?: ViewGroup.LayoutParams(size.widthPixels(view.context), size.heightPixels(view.context))
        params.width = size.widthPixels(view.context)
        params.height = size.heightPixels(view.context)
        view.layoutParams = params
        (ad as? MediationNativeAdContent)?.trackView(view)
    }

    /**
     * A view the app never set is skipped; null or empty text hides the view, and any other text
     * shows it.
     */
    private fun TextView?.show(value: String?) {
        if (this == null) return
        if (value.isNullOrEmpty()) {
            visibility = View.GONE
        } else {
            text = value
            visibility = View.VISIBLE
        }
    }
}
