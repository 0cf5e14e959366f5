// Stand-in for the AppLovin MAX SDK's MaxAdView: a plain FrameLayout; loadAd reports a loaded ad for a non-empty unit id.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    /**
     * The format and sdk are ignored here, unlike MAX.
     */
    public MaxAdView(String adUnitId, MaxAdFormat format, AppLovinSdk sdk, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdLoadFailed(adUnitId, new MaxError(204, "No Fill", "Empty ad unit id"));
            } else {
                // Revenue is per impression: 0.001 USD is a 1 USD eCPM.
                listener.onAdLoaded(new MaxAd("AppLovin", 0.001));
            }
        });
    }

    public void stopAutoRefresh() {
        // The stand-in never refreshes on its own, so there is nothing to stop.
    }
}
