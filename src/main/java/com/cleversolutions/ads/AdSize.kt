package com.cleversolutions.ads

import android.content.Context
import android.content.res.Configuration

/**
 * Banner size in density-independent pixels.
 * An adaptive size is made for the screen width in one orientation and fits only that orientation.
 */
class AdSize private constructor(
    val width: Int,
    val height: Int,
    private val orientation: Int
) {
    /**
     * The public constructor always makes a fixed, non-adaptive size. Only
     * getAdaptiveBannerInScreen sets an orientation.
     */
    constructor(width: Int, height: Int) : this(width, height, Configuration.ORIENTATION_UNDEFINED)

    val isAdaptive: Boolean
        get() = orientation != Configuration.ORIENTATION_UNDEFINED

    fun widthPixels(context: Context): Int = toPixels(context, width)

    fun heightPixels(context: Context): Int = toPixels(context, height)

    /**
     * A fixed size fits any orientation; an adaptive size fits only the orientation it was built
     * for.
     */
    fun isValidOrientation(orientation: Int): Boolean =
        !isAdaptive || this.orientation == orientation

    /**
     * The stored orientation is not compared, only whether the size is adaptive. So adaptive
     * portrait and landscape sizes with equal width and height are equal.
     */
    override fun equals(other: Any?): Boolean =
        other is AdSize && other.width == width && other.height == height &&
                other.isAdaptive == isAdaptive

    /**
     * This uses the same fields as equals. For example, BANNER gives (320 * 31 + 50) * 2 = 19940.
     */
    override fun hashCode(): Int = (width * 31 + height) * 2 + if (isAdaptive) 1 else 0

    /**
     * For example, BANNER prints "(320x50)" and an adaptive 411x61 prints "Adaptive(411x61)".
     */
    override fun toString(): String = (if (isAdaptive) "Adaptive" else "") + "(${width}x$height)"

    companion object {
        /** Standard banner, 320x50. */
        @JvmField
        val BANNER = AdSize(320, 50)

        /** Tablet banner, 728x90. */
        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        /** Medium rectangle, 300x250. */
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /**
         * This always returns the shared BANNER instance, not a copy.
         */
        @JvmStatic
        fun getDefault(): AdSize = BANNER

        /**
         * [LEADERBOARD] on screens at least 728 dp wide, otherwise [BANNER].
         */
        @JvmStatic
        fun getSmartBanner(context: Context): AdSize =
            if (context.resources.configuration.screenWidthDp >= LEADERBOARD.width) LEADERBOARD
            else BANNER

        /**
         * Full screen width in the current orientation, with a height of 15% of the screen height
         * kept between 50 and 90 dp.
         */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val config = context.resources.configuration
            // Integer division truncates before the clamp. For example, 640 dp gives 96, clamped
            // to 90; 400 dp gives 60; 300 dp gives 45, raised to 50.
            val height = (config.screenHeightDp * 15 / 100).coerceIn(50, 90)
            // An undefined orientation becomes portrait, so the result is always adaptive. Passing
            // UNDEFINED would produce a fixed size instead.
            val orientation = if (config.orientation == Configuration.ORIENTATION_UNDEFINED)
                Configuration.ORIENTATION_PORTRAIT else config.orientation
            return AdSize(config.screenWidthDp, height, orientation)
        }

        /**
         * Adding 0.5 before truncating rounds to the nearest pixel for non-negative dp. For
         * example, 50 dp at density 2.75 is 137.5, which becomes 138.
         */
        private fun toPixels(context: Context, dp: Int): Int =
            (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}
