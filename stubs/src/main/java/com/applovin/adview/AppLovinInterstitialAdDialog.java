// Stand-in for the AppLovin SDK's AppLovinInterstitialAdDialog: showAndRender reports displayed, then hidden, on the main looper.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public final class AppLovinInterstitialAdDialog {
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    AppLovinInterstitialAdDialog() {
    }

    /**
     * Kept but never called; this stub produces no clicks.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {
        this.clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        this.displayListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        // Without an ad there is nothing to show, and no callback follows.
        if (ad == null || displayListener == null) {
            return;
        }
        AppLovinAdDisplayListener listener = displayListener;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.adDisplayed(ad);
            listener.adHidden(ad);
        });
    }
}
