package com.cleversolutions.ads.mediation

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.ads.nativead.NativeAdContent

/**
 * Base for network native ads; every field defaults to empty so adapters fill only what their SDK
 * supplies.
 */
abstract class MediationNativeAdContent : NativeAdContent() {

    override var headline: String? = null
    override var body: String? = null
    override var icon: Drawable? = null
    override var iconUri: Uri? = null
    override var mediaImage: Drawable? = null
    override var mediaImageUri: Uri? = null
    override var advertiser: String? = null
    override var adChoicesContent: View? = null

    override var callToAction: String? = null
    override var starRating: Double? = null
    override var hasVideoContent: Boolean = false
    /**
     * Defaults to a 16:9 media area when the network gives no ratio.
     */
    override var mediaContentAspectRatio: Float = 16f / 9f

    override var store: String? = null
    override var price: String? = null

    /**
     * Defaults to the label "Ad" when the network provides none.
     */
    override var adLabel: String? = "Ad"

    override var reviewCount: String? = null

    /**
     * Counts below 1000 stay as they are; larger counts round down, so 1500 gives "1K" and 2500000
     * gives "2M".
     */
    fun setReviewCount(count: Int) {
        reviewCount = when {
            count < 1000 -> count.toString()
            count < 1000000 -> (count / 1000).toString() + "K"
            else -> (count / 1000000).toString() + "M"
        }
    }

    /**
     * Override to track the native ad view.
     *
     * @param view the native ad view
     */
    open fun trackView(view: CASNativeView) {

    }

    /**
     * Empty by default; subclasses holding network objects override this to release them.
     */
    override fun destroy() {

    }
}
