/*
 * Shows the house ad full screen: showAd builds a dialog holding a LastPageView and an X label,
 * and reports shown, clicked and closed to the agent's callbacks. No network request is needed, so
 * the agent counts as ready and loads at once.
 */
package com.cleversolutions.lastpagead

import android.app.Dialog
import android.widget.FrameLayout
import android.widget.TextView
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.waterfall.WaterfallManager

/**
 * Full-screen house ad, always ready: shown in a full-screen dialog with a close button.
 */
internal class LastPageAgent(
    private val content: LastPageAdContent,
    manager: WaterfallManager
) : MediationAgent() {

    init {
        initManager(AdType.None, manager, 0.0, null)
    }

    override val network: String
        get() = "LastPage"

    override fun isAdReady() = true

    /**
     * Reports a load at once, with no request made.
     */
    override fun requestAd() = onAdLoaded()

    override fun showAd() {
        val activity = findActivity()
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val layout = FrameLayout(activity)
        layout.addView(LastPageView(activity, content) { onAdClicked() })
        layout.addView(TextView(activity).apply {
            text = "X"
            textSize = 24f
            setPadding(32, 16, 32, 16)
            setOnClickListener { dialog.dismiss() }
        })
        dialog.setContentView(layout)
        // Closing by the X or by any other dismissal of the dialog reports the close.
        dialog.setOnDismissListener { onAdClosed() }
        dialog.show()
        onAdShown()
    }
}
