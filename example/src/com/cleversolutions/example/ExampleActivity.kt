/*
 * Runs a fixed chain of ads on one screen and logs each event under one tag. onCreate starts the
 * consent flow, builds a manager in test ad mode and listens to its load events. The first
 * interstitial load shows that interstitial. Its close leads to the rewarded ad, either at once if
 * one is ready or on the next rewarded load. Closing the rewarded ad loads and shows an app-open
 * ad, whose close runs the integration check, while a banner and a locally filled native view sit
 * in a vertical layout.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.LoadAdCallback
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationNativeAdContent
import com.cleversolutions.ads.nativead.CASNativeView

/**
 * A host app's screen: consent, a manager in test ad mode, an interstitial then a rewarded ad,
 * a banner, an app-open ad, a native ad and the integration check.
 */
class ExampleActivity : Activity() {
    /**
     * Assigned in onCreate before its load listener is added, so every callback that reads it
     * finds it set.
     */
    private lateinit var manager: MediationManager
    /**
     * These flags let each step of the interstitial-then-rewarded chain run once, however often
     * load events arrive.
     */
    private var interstitialShown = false
    private var interstitialClosed = false
    private var rewardedShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        setContentView(layout)

        ConsentFlow(true).withUIContext(this)
            .withDismissListener(object : ConsentFlow.OnDismissListener {
                override fun onConsentFlowDismissed(status: Int) = say("Consent flow dismissed: $status")
            }).show()

        manager = CAS.buildManager()
            .withManagerId("example.app")
            .withTestAdMode(true)
            .withMediationExtras("demoMediation", "1")
            .withInitListener { success, message -> say("Initialization: $success ${message ?: ""}") }
            .initialize(this)
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {
                say("Loaded: $type")
                // Later interstitial loads are only logged; a rewarded load starts the rewarded ad
                // only once the interstitial has closed, which covers a rewarded ad that was not
                // ready at that close.
                if (type == AdType.Interstitial && !interstitialShown) {
                    interstitialShown = true
                    manager.showInterstitial(this@ExampleActivity, callback("Interstitial") {
                        interstitialClosed = true
                        // When the rewarded ad is not ready yet, the Rewarded branch shows it on
                        // its next load.
                        if (manager.isAdReady(AdType.Rewarded)) showRewarded()
                    })
                } else if (type == AdType.Rewarded && interstitialClosed) showRewarded()
            }

            override fun onAdFailedToLoad(type: AdType, error: String?) = say("Failed to load $type: $error")
        })

        val banner = CASBannerView(this, manager)
        banner.size = AdSize.BANNER
        banner.setLoadCallback(object : LoadAdCallback {
            override fun onAdLoaded() = say("Banner loaded")
            override fun onAdFailedToLoad(error: AdError) = say("Banner failed: ${error.message}")
        })
        banner.setContentCallback(callback("Banner") {})
        layout.addView(banner)

        val nativeView = CASNativeView(this)
        nativeView.headlineView = TextView(this)
        nativeView.bodyView = TextView(this)
        nativeView.callToActionView = TextView(this)
        nativeView.addView(nativeView.headlineView)
        layout.addView(nativeView)
        val content = object : MediationNativeAdContent() {
            // With no media view the native ad shows only its texts; trackView just logs the text
            // held by the headline view.
            override fun createMediaContentView(context: android.content.Context): View? = null
            override fun trackView(view: CASNativeView) = say("Native ad rendered: ${view.headlineView?.text}")
        }
        content.headline = "Example native ad"
        content.body = "Rendered into the app's own views"
        content.callToAction = "Open"
        nativeView.renderAd(content, AdSize.MEDIUM_RECTANGLE)
    }

    private fun showRewarded() {
        // Both the interstitial close and a later rewarded load can call this; the flag lets only
        // the first call show the ad.
        if (rewardedShown) return
        rewardedShown = true
        manager.showRewardedAd(this, callback("Rewarded") { showAppOpen() })
    }

    private fun showAppOpen() {
        val appOpen = CASAppOpen.create(manager)
        appOpen.contentCallback = callback("App open") { CAS.validateIntegration(this) }
        // false requests a portrait ad, which is shown as soon as it loads; a failed load ends the
        // chain with a log line.
        appOpen.loadAd(this, false, object : LoadAdCallback {
            override fun onAdLoaded() {
                say("App open loaded")
                appOpen.show(this@ExampleActivity)
            }

            override fun onAdFailedToLoad(error: AdError) = say("App open failed: ${error.message}")
        })
    }

    /**
     * Builds a show callback that logs every event with the ad's name and runs onClosed after
     * logging the close; the interstitial, rewarded and app-open steps chain through it.
     */
    private fun callback(name: String, onClosed: () -> Unit) = object : AdCallback {
        override fun onShown(ad: AdStatusHandler) = say("$name shown by ${ad.network}")
        override fun onShowFailed(message: String) = say("$name show failed: $message")
        override fun onClicked() = say("$name clicked")
        override fun onComplete() = say("$name complete")
        override fun onClosed() {
            say("$name closed")
            onClosed()
        }
    }

    /**
     * All output goes to logcat at info level under TAG.
     */
    private fun say(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        const val TAG = "ExampleApp"
    }
}
