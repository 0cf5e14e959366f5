/*
 * Serves the house ad as a banner: its view is a LastPageView built once with the agent, whose
 * clicks go to the agent, and the ad always counts as cached, so no request is needed.
 */
package com.cleversolutions.lastpagead

import android.content.Context
import android.view.View
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.internal.waterfall.WaterfallManager

/**
 * Banner house ad, always ready, of the container's size.
 */
internal class LastPageBannerAgent(
    context: Context,
    content: LastPageAdContent,
    manager: WaterfallManager,
    size: AdSize
) : MediationBannerAgent() {

    override val view: View = LastPageView(context, content) { onAdClicked() }

    init {
        initManager(AdType.Banner, manager, 0.0, null)
        // The size the banner was asked for.
        this.size = size
    }

    override val network: String
        get() = "LastPage"

    override val isAdCached: Boolean
        get() = true
}
