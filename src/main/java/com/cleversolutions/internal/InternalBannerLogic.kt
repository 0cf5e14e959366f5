/*
 * A RelativeLayout that turns its own visibility, window visibility and attachment into show and
 * hide calls on a BannerManager, and forwards the manager's AdCallback events to an outside
 * listener. The isRequested flag keeps the manager from being asked twice. It is set by show() and
 * cleared by hide(), onClosed() and orientation handling. The view's own size (bannerSize) takes
 * priority over the manager's size. An orientation change that the current size does not fit hides
 * the banner and, optionally, asks for it again after one second with a fresh adaptive size.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CASHandler

abstract class InternalBannerLogic : RelativeLayout, AdCallback {

    /**
     * Filled lazily by the manager getter; any manager that is not a BannerManager is stored as
     * null.
     */
    private var bannerManager: BannerManager? = null
    /**
     * True from the showBanner request until hide, onClosed or an orientation reset; show()
     * returns early while it is set.
     */
    private var isRequested = false
    /**
     * Size chosen for this view only; null means the manager's current size is used.
     */
    private var bannerSize: AdSize? = null
    var listener: AdCallback? = null
    var isRefreshAdaptiveSizeWhenChangingOrientation = true
    var manager: MediationManager?
        get() {
            if (bannerManager == null) bannerManager = CAS.getManager() as? BannerManager
            return bannerManager
        }
        set(value) {
            bannerManager = value as? BannerManager
        }
    /**
     * Read order is the view's size, then the manager's, then AdSize.getDefault(); the setter also
     * copies the value to the manager when one exists.
     */
    var size: AdSize
        get() = bannerSize ?: manager?.bannerSize ?: AdSize.getDefault()
        set(value) {
            bannerSize = value
            if (manager != null) {
                manager!!.bannerSize = value
            } else {
                CASLog.e("Set banner size ignored because CAS are not initialized yet")
            }
        }

    /**
     * Called from every constructor; a null adSize leaves bannerSize unset so the manager's size
     * applies.
     */
    private fun setup(context: Context, manager: MediationManager?, adSize: AdSize?) {
        this.manager = manager
        gravity = Gravity.CENTER
        if (adSize != null) size = adSize
        if (isInEditMode) {
            // In the layout editor no manager is used; a coloured TextView of the banner's pixel
            // size stands in.
            showEditorPlaceholder(context, adSize ?: AdSize.getDefault())
        } else {
            if (isShown) show()
        }
    }

    private fun showEditorPlaceholder(context: Context, size: AdSize) {
        val container = TextView(context)
        container.setBackgroundColor(Color.rgb(0, 196, 147))
        container.setTextColor(Color.BLACK)
        container.text = "CAS Banner View"
        container.gravity = Gravity.CENTER
        addView(container, size.widthPixels(context), size.heightPixels(context))
    }

    private fun hide() {
        // The flag is cleared before the null check, so without a manager the view still counts as
        // not requested.
        if (isRequested) {
            isRequested = false
            ((manager ?: return) as BannerManager).hideBanner(this)
        }
    }

    private fun show() {
        if (isRequested) return
        // A true result means the banner was just hidden (and maybe re-shown later), so this
        // request stops here.
        if (handleOrientation(resources.configuration.orientation)) return
        // The holder's manager is only used locally and is not cached in bannerManager.
        val manager = bannerManager ?: CASHolder.get().manager() ?: run {
            CASLog.e("Displaying the banner is not possible because CAS was not initialized yet")
            return
        }
        isRequested = true
        // The view's size is pushed first so the manager loads the size this view asked for.
        bannerSize?.let { manager.bannerSize = it }
        manager.showBanner(context, this)
    }

    /**
     * Returns true only when it hid the banner; it returns false if either size fits the
     * orientation, the manager is loading, or there is no cached manager.
     */
    private fun handleOrientation(orientation: Int): Boolean {
        val size = bannerSize
        if (size != null && size.isValidOrientation(orientation)) return false
        val manager = bannerManager
        if (manager != null) {
            if (manager.bannerSize.isValidOrientation(orientation)) return false
            if (manager.loadingState().get()) return false
            CASLog.d("BannerView.orientation changed $id to $orientation waiting 1 sec")
            manager.hideBanner(this)
            isRequested = false
            if (isRefreshAdaptiveSizeWhenChangingOrientation) {
                // After 1000 ms the adaptive size is recomputed for the new screen and written to
                // whichever size was in use: the view's if set, otherwise the manager's.
                CASHandler.main(1000) {
                    if (bannerSize != null) bannerSize =
                        AdSize.getAdaptiveBannerInScreen(context)
                    else this.manager?.bannerSize =
                        AdSize.getAdaptiveBannerInScreen(context)
                    if (isShown) show()
                }
            } else Log.w(
                "CAS", "Screen orientation changed. Please set banner size for current orientation"
            )
            return true
        }
        return false
    }

    constructor(context: Context) : super(context) {
        setup(context, null, null)
    }

    constructor(context: Context, manager: MediationManager?) : super(context) {
        setup(context, manager, null)
    }

    /**
     * XML bannerSize values: 1 smart, 2 BANNER, 3 adaptive (BANNER in the editor), 4 LEADERBOARD,
     * 5 MEDIUM_RECTANGLE; 0 or anything else leaves the size unset.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.CASBannerView, defStyleAttr, 0)
            val type = ta.getInt(R.styleable.CASBannerView_bannerSize, 0)
            ta.recycle()
            if (type != 0) setup(context, null, when (type) {
                1 -> AdSize.getSmartBanner(context)
                2 -> AdSize.BANNER
                3 -> if (isInEditMode) AdSize.BANNER else AdSize.getAdaptiveBannerInScreen(context)
                4 -> AdSize.LEADERBOARD
                5 -> AdSize.MEDIUM_RECTANGLE
                else -> null
            }) else setup(context, null, null)
        } else setup(context, null, null)
    }

    override fun onShown(ad: AdStatusHandler) {
        // Gravity is applied again here because the banner's child views exist only once it is
        // shown.
        applyGravity(gravity)
        listener?.onShown(ad)
    }

    override fun onShowFailed(message: String) {
        listener?.onShowFailed(message)
    }

    override fun onClicked() {
        listener?.onClicked()
    }

    override fun onComplete() {
        listener?.onComplete()
    }

    override fun onClosed() {
        // Reset so that the next visibility or attach event can request a banner again.
        isRequested = false
        listener?.onClosed()
    }


    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        val isShown = isShown
        CASLog.v("BannerView.onVisibilityChanged $visibility isShown $isShown")
        if (isShown) show()
        else hide()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        CASLog.v("BannerView.onWindowVisibilityChanged $visibility")
        super.onWindowVisibilityChanged(visibility)
        // Hides whenever the window is not VISIBLE or the view itself is not shown.
        if (visibility == View.VISIBLE && isShown) show()
        else hide()
    }

    override fun onAttachedToWindow() {
        CASLog.v("BannerView.onAttachedToWindow")
        super.onAttachedToWindow()
        if (isShown) show()
    }

    override fun onDetachedFromWindow() {
        CASLog.v("BannerView.onDetachedFromWindow")
        super.onDetachedFromWindow()
        hide()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Orientation matters only while a banner is requested and this view is VISIBLE.
        if (!isRequested) return
        newConfig ?: return
        CASLog.v("BannerView.onConfigurationChanged $id to ${newConfig.orientation}")
        if (visibility == View.VISIBLE) handleOrientation(newConfig.orientation)
    }

    private fun applyGravity(gravity: Int) {
        // Only adaptive sizes are aligned. RelativeLayout children get the gravity directly, and
        // FrameLayout children get it on their first child's FrameLayout params.
        if (size.isAdaptive()) {
            var i = childCount - 1
            while (i >= 0) {
                val child = getChildAt(i)
                if (child is RelativeLayout) child.gravity = gravity
                else if (child is FrameLayout && child.childCount > 0) {
                    val baner = child.getChildAt(0)
                    val params = baner.layoutParams
                    if (params is FrameLayout.LayoutParams) params.gravity = gravity
                }
                i--
            }
        }
    }

    override fun setGravity(gravity: Int) {
        // Children are aligned before super stores the new value, and only when it differs from
        // the current gravity.
        if (gravity != getGravity()) applyGravity(gravity)
        super.setGravity(gravity)
    }

    var position: AdPosition = AdPosition.TopLeft
        set(value) {
            // Undefined is ignored, so both the field and the gravity stay as they were; for
            // example BottomCenter becomes BOTTOM or CENTER_HORIZONTAL, and unlisted values become
            // CENTER.
            if (value == AdPosition.Undefined) return
            field = value
            gravity = when (value) {
                AdPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                AdPosition.TopLeft -> Gravity.TOP or Gravity.START
                AdPosition.TopRight -> Gravity.TOP or Gravity.END
                AdPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                AdPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                AdPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
                else -> Gravity.CENTER
            }
        }
}
