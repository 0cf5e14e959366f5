/*
 * Loads a MAX banner view for a bidding unit and passes its callbacks on. requestAd builds the
 * MaxAdView from the unit's ID and SDK, and loading then runs on the main thread in
 * onRequestMainThread. Load results go to the unit, which prices the bid and ignores agents that
 * are no longer current. Expand and collapse pause and resume the refresh timer.
 */
package com.cleversolutions.adapters.applovin

import android.graphics.Color
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.cleversolutions.ads.mediation.MediationBannerAgent

class AppLovinBannerAgent(private val unit: AppLovinBiddingUnit)
    : MediationBannerAgent(), MaxAdViewAdListener {

    var adView: MaxAdView? = null

    override val view: View?
        get() = adView

    override fun requestAd() {
        // The MAX format comes from loadedSizeIndex at request time, and each request replaces any
        // earlier view.
        val view = MaxAdView(unit.getUnitId(), getAdFormat(), unit.getSdk(), findActivity())
        view.setListener(this)
        view.layoutParams = createLayoutParams()
        view.setBackgroundColor(Color.TRANSPARENT)
        adView = view
        super.requestAd()
        requestMainThread()
    }

    override fun onRequestMainThread() {
        adView!!.also { view ->
            view.visibility = View.VISIBLE
            // Visibility is forced and then checked again; if the system still reports the view
            // hidden, loading stops with an error instead of requesting an ad that cannot appear.
            if (view.visibility != View.VISIBLE) throw Error("Ad blocked by OS")
            view.loadAd()
        }
    }

    // 1 = leaderboard, 2 = medium rectangle
    fun getAdFormat(): MaxAdFormat {
        return when (loadedSizeIndex) {
            1 -> MaxAdFormat.LEADER
            2 -> MaxAdFormat.MREC
            else -> MaxAdFormat.BANNER
        }
    }

    override fun onAdLoaded(ad: MaxAd?) {
        // Stops MAX auto-refresh after every load, leaving refresh to the framework timer that the
        // expand and collapse callbacks pause.
        adView?.stopAutoRefresh()
        unit.handleLoadedAd(this, ad)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError?) {
        unit.handleLoadFailed(this, adUnitId, error)
    }

    override fun onAdDisplayFailed(ad: MaxAd?, error: MaxError?) {
        // A banner display failure is reported as a load failure in the form "code : message"; a
        // null error gives "null : null".
        onAdFailedToLoad("${error?.code} : ${error?.message}")
    }

    override fun onAdDisplayed(ad: MaxAd?) {
    }

    override fun onAdHidden(ad: MaxAd?) {
    }

    override fun onAdClicked(ad: MaxAd?) {
        onAdClicked()
    }

    override fun onAdExpanded(ad: MaxAd?) {
        setRefreshTimerPause(true)
    }

    override fun onAdCollapsed(ad: MaxAd?) {
        setRefreshTimerPause(false)
    }
}
