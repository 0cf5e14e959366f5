// Stand-in for the Vungle SDK's VungleBanner: a plain FrameLayout; no ads are fetched.
package com.vungle.warren;

import android.content.Context;
import android.widget.FrameLayout;

public class VungleBanner extends FrameLayout {
    private final String placement;
    private PlayAdCallback callback;
    private boolean adVisible;
    private boolean rendered;

    VungleBanner(Context context, String placement, AdConfig.AdSize size, PlayAdCallback callback) {
        super(context);
        this.placement = placement;
        this.callback = callback;
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.width * density));
        setMinimumHeight(Math.round(size.height * density));
    }

    public void setAdVisibility(boolean visible) {
        adVisible = visible;
    }

    public void disableLifeCycleManagement(boolean disabled) {
        // The stand-in has no lifecycle handling to switch off.
    }

    /**
     * Nothing is drawn into this view; only the start and viewed callbacks are posted, unlike
     * Vungle's banner, which displays the ad.
     */
    public void renderAd() {
        if (rendered || callback == null) {
            return;
        }
        rendered = true;
        PlayAdCallback target = callback;
        boolean visible = adVisible;
        Vungle.post(() -> {
            target.onAdStart(placement);
            if (visible) {
                target.onAdViewed(placement);
            }
        });
    }

    public void destroyAd() {
        callback = null;
        removeAllViews();
    }
}
