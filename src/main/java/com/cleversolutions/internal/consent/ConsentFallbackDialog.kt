package com.cleversolutions.internal.consent

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup

/**
 * The consent sheet when Material's bottom sheet is absent: a dialog at the bottom of the
 * screen, as wide as the screen.
 */
internal class ConsentFallbackDialog(context: Context) : Dialog(context) {
    /** Slides out instead of vanishing when dismissed. */
    @JvmField
    var dismissWithAnimation = false

    private val behavior = Behavior()

    fun getBehavior(): Behavior = behavior

    override fun onStart() {
        super.onStart()
        window?.let {
            it.setGravity(Gravity.BOTTOM)
            // The dialog always spans the full width. Its height wraps the content while the state
            // is expanded, which is the default, and fills the screen otherwise.
            it.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                if (behavior.state == STATE_EXPANDED) ViewGroup.LayoutParams.WRAP_CONTENT
                else ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The flag takes effect only if it is set before the dialog starts.
            if (dismissWithAnimation) it.setWindowAnimations(android.R.style.Animation_InputMethod)
        }
    }

    /** How the sheet may move: dragged by the user or not, and its state. */
    class Behavior {
        var isDraggable = true
        var state = STATE_EXPANDED
    }

    private companion object {
        /**
         * Matches the value of Material's BottomSheetBehavior.STATE_EXPANDED.
         */
        const val STATE_EXPANDED = 3
    }
}
