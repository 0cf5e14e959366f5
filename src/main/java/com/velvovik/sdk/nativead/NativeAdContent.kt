package com.velvovik.sdk.nativead

import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.annotation.MainThread

/**
 * A class defining the content of a native ad.
 */
abstract class NativeAdContent {

    /**
     * The headline of the creative.
     */
    abstract val headline: String?

    /**
     * The text of the creative.
     */
    abstract val body: String?

    /**
     * The strings of call-to-action.
     */
    abstract val callToAction: String?

    /**
     * The icon image of ad, nil if doesn't exist.
     */
    abstract val icon: Drawable?

    /**
     * The URI of the icon image, nil if doesn't exist.
     */
    abstract val iconUri: Uri?

    /**
     * The scaled image assets for the creative.
     */
    abstract val mediaImage: Drawable?

    /**
     * The URI of the media image.
     */
    abstract val mediaImageUri: Uri?

    /**
     * Ad Attribution.
     */
    abstract val adLabel: String?

    /**
     * The name of creative advertiser.
     */
    abstract val advertiser: String?

    /**
     * The name of store.
     *
     * Ex: iTunes, GooglePlay
     */
    abstract val store: String?

    /**
     * The price of the app.
     */
    abstract val price: String?

    /**
     * The double number of the app's star rating (out of 5.0).
     */
    abstract val starRating: Double?

    /**
     * The text of review count.
     *
     * Example: “27945”
     */
    abstract val reviewCount: String?

    /**
     * A Boolean value indicating whether this ad contains video creatives.
     */
    abstract val hasVideoContent: Boolean

    /**
     * The Boolean value indicating whether or not a video or other image media asset is
     * contained in the asset.
     */
    abstract val hasMediaContent: Boolean

    /**
     * The aspect ratio of the media content
     * as the quotient of its width to its height.
     */
    abstract val mediaContentAspectRatio: Float

    /**
     * Sign that the sdk no longer requires this content.
     */
    @MainThread
    abstract fun destroy()
}
