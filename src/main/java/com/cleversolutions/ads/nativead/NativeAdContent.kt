/*
 * Defines the data of one native ad for rendering: text, an icon and a media image as drawables or
 * URIs, a star rating, an optional AdChoices view and video media. Subclasses must supply the
 * abstract members. The open ones default to null, and icon falls back to the deprecated
 * iconDrawable.
 */
package com.cleversolutions.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

abstract class NativeAdContent {

    abstract val headline: String?

    abstract val body: String?

    abstract val callToAction: String?

    @Suppress("DEPRECATION")
    open val icon: Drawable?
        get() = iconDrawable

    /**
     * Returns null unless overridden, so icon is null when a subclass overrides neither.
     */
    @Deprecated("Renamed to icon", ReplaceWith("icon"))
    open val iconDrawable: Drawable?
        get() = null

    abstract val iconUri: Uri?

    open val mediaImage: Drawable?
        get() = null

    open val mediaImageUri: Uri?
        get() = null

    abstract val starRating: Double?

    abstract val advertiser: String?

    abstract val store: String?

    abstract val price: String?

    open val reviewCount: String?
        get() = null

    open val adLabel: String?
        get() = null

    open val adChoicesContent: View?
        get() = null

    abstract val hasVideoContent: Boolean

    abstract val mediaContentAspectRatio: Float

    abstract fun createMediaContentView(context: Context): View?

    abstract fun destroy()
}
