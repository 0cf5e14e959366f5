// Stand-in for the AppLovin SDK's AppLovinAdView: a plain FrameLayout that keeps the ad it renders; nothing is drawn.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {
    private AppLovinAdClickListener clickListener;
    private AppLovinAd renderedAd;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, Context context) {
        super(context);
    }

    /**
     * Kept but never called; this stub produces no clicks.
     */
    public void setAdClickListener(AppLovinAdClickListener listener) {
        this.clickListener = listener;
    }

    public void renderAd(AppLovinAd ad) {
        this.renderedAd = ad;
    }

    public void pause() {
        // Nothing plays in the stand-in, so there is nothing to pause.
    }

    public void resume() {
        // Nothing plays in the stand-in, so there is nothing to resume.
    }

    public void destroy() {
        renderedAd = null;
        clickListener = null;
    }
}
